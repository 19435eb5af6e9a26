/*
 * Wraps a ShaftViewModel as a function value that passes each area string to onAreaInput.
 */
package com.dralaren.shaftreaction.ui.screens

import com.dralaren.shaftreaction.ui.app.ShaftViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Arity 1 matches the single String parameter in the descriptor.
 */
private class OnAreaInputRef(receiver: Any) :
    FunctionReferenceImpl(1, receiver, ShaftViewModel::class.java, "onAreaInput", "onAreaInput(Ljava/lang/String;)V", 0),
    (String) -> Any? {
    override fun invoke(area: String) = (receiver as ShaftViewModel).onAreaInput(area)
}
