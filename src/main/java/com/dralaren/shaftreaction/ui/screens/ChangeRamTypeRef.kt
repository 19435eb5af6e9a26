/*
 * Wraps a ShaftViewModel as a function value that passes each RamType to changeRamType.
 */
package com.dralaren.shaftreaction.ui.screens

import com.dralaren.shaftreaction.ui.app.RamType
import com.dralaren.shaftreaction.ui.app.ShaftViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Arity 1 and the descriptor's single RamType parameter must match the one argument of invoke.
 */
private class ChangeRamTypeRef(receiver: Any) :
    FunctionReferenceImpl(1, receiver, ShaftViewModel::class.java, "changeRamType", "changeRamType(Lcom/dralaren/shaftreaction/ui/app/RamType;)V", 0),
    (RamType) -> Any? {
    override fun invoke(ramType: RamType) = (receiver as ShaftViewModel).changeRamType(ramType)
}
