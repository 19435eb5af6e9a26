/*
 * Wraps a ShaftViewModel as a function value that passes each target string to onTargetInput.
 */
package com.dralaren.shaftreaction.ui.screens

import com.dralaren.shaftreaction.ui.app.ShaftViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * The descriptor names one String parameter and a void return.
 */
private class OnTargetInputRef(receiver: Any) :
    FunctionReferenceImpl(1, receiver, ShaftViewModel::class.java, "onTargetInput", "onTargetInput(Ljava/lang/String;)V", 0),
    (String) -> Any? {
    override fun invoke(target: String) = (receiver as ShaftViewModel).onTargetInput(target)
}
