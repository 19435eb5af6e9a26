/*
 * Wraps a ShaftViewModel as a no-argument function value that calls startSelectedBearing.
 */
package com.dralaren.shaftreaction.ui.screens

import com.dralaren.shaftreaction.ui.app.ShaftViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Arity 0 matches the empty parameter list in the descriptor.
 */
private class StartSelectedBearingRef(receiver: Any) :
    FunctionReferenceImpl(0, receiver, ShaftViewModel::class.java, "startSelectedBearing", "startSelectedBearing()V", 0),
    () -> Any? {
    override fun invoke() = (receiver as ShaftViewModel).startSelectedBearing()
}
