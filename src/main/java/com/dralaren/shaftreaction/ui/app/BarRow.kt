/*
 * Holds one table row as Compose state, kept separately for lifting (l-prefixed) and lowering
 * (d-prefixed): target pressure, shown text, capture details and a manual flag. The phase-keyed
 * accessors pick the side.
 */
package com.dralaren.shaftreaction.ui.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.dralaren.shaftreaction.shaft.Phase

class BarRow(
    val uid: Long,
    bar: Double?,
    defaultBar: Double?,
    val userAdded: Boolean,
) {
    var lBar by mutableStateOf<Double?>(bar)
    /**
     * Both pressures start equal; BarReadingTable.editPressure can later move one side alone.
     */
    var dBar by mutableStateOf<Double?>(bar)
    var lValue by mutableStateOf("")
    var dValue by mutableStateOf("")
    var lCapture by mutableStateOf<BarCapture?>(null)
    var dCapture by mutableStateOf<BarCapture?>(null)
    var lManual by mutableStateOf(false)
    var dManual by mutableStateOf(false)
    var defaultBar by mutableStateOf<Double?>(defaultBar)

    /**
     * Default status comes only from defaultBar, so clearing it turns the row into a plain user
     * row.
     */
    val isDefault: Boolean get() = defaultBar != null

    fun bar(phase: Phase) = if (phase == Phase.LIFTING) lBar else dBar

    fun value(phase: Phase) = if (phase == Phase.LIFTING) lValue else dValue

    fun setValue(phase: Phase, value: String) {
        if (phase == Phase.LIFTING) lValue = value else dValue = value
    }

    fun setCapture(phase: Phase, capture: BarCapture?) {
        if (phase == Phase.LIFTING) lCapture = capture else dCapture = capture
    }

    fun setManual(phase: Phase, manual: Boolean) {
        if (phase == Phase.LIFTING) lManual = manual else dManual = manual
    }

    /**
     * Returns the cell to the state capture fills.
     */
    fun clearValue(phase: Phase) {
        setValue(phase, "")
        setCapture(phase, null)
        setManual(phase, false)
    }
}
