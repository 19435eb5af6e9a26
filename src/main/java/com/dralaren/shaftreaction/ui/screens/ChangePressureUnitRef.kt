/*
 * Wraps a ShaftViewModel as a function value that passes each PressureUnit to changePressureUnit.
 */
package com.dralaren.shaftreaction.ui.screens

import com.dralaren.shaftreaction.shaft.PressureUnit
import com.dralaren.shaftreaction.ui.app.ShaftViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

private class ChangePressureUnitRef(receiver: Any) :
    FunctionReferenceImpl(1, receiver, ShaftViewModel::class.java, "changePressureUnit", "changePressureUnit(Lcom/dralaren/shaftreaction/shaft/PressureUnit;)V", 0),
    (PressureUnit) -> Any? {
    /**
     * The receiver is stored as Any, so anything other than a ShaftViewModel throws
     * ClassCastException here.
     */
    override fun invoke(unit: PressureUnit) = (receiver as ShaftViewModel).changePressureUnit(unit)
}
