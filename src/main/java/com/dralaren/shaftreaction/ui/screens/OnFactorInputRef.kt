/*
 * Wraps a ShaftViewModel as a function value that passes each factor string to onFactorInput.
 */
package com.dralaren.shaftreaction.ui.screens

import com.dralaren.shaftreaction.ui.app.ShaftViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

private class OnFactorInputRef(receiver: Any) :
    FunctionReferenceImpl(1, receiver, ShaftViewModel::class.java, "onFactorInput", "onFactorInput(Ljava/lang/String;)V", 0),
    (String) -> Any? {
    /**
     * Throws ClassCastException when the receiver is not a ShaftViewModel.
     */
    override fun invoke(factor: String) = (receiver as ShaftViewModel).onFactorInput(factor)
}
