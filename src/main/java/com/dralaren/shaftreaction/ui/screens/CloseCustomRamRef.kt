/*
 * Wraps a ShaftViewModel as a no-argument function value that calls closeCustomRam.
 */
package com.dralaren.shaftreaction.ui.screens

import com.dralaren.shaftreaction.ui.app.ShaftViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

private class CloseCustomRamRef(receiver: Any) :
    FunctionReferenceImpl(0, receiver, ShaftViewModel::class.java, "closeCustomRam", "closeCustomRam()V", 0),
    () -> Any? {
    /**
     * Throws ClassCastException when the receiver is not a ShaftViewModel.
     */
    override fun invoke() = (receiver as ShaftViewModel).closeCustomRam()
}
