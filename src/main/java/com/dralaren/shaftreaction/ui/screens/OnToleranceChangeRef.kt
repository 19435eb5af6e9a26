/*
 * Wraps a ShaftViewModel as a function value that passes each Int tolerance to onToleranceChange.
 */
package com.dralaren.shaftreaction.ui.screens

import com.dralaren.shaftreaction.ui.app.ShaftViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

private class OnToleranceChangeRef(receiver: Any) :
    FunctionReferenceImpl(1, receiver, ShaftViewModel::class.java, "onToleranceChange", "onToleranceChange(I)V", 0),
    (Int) -> Any? {
    override fun invoke(tolerance: Int) = (receiver as ShaftViewModel).onToleranceChange(tolerance)
}
