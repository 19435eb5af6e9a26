/*
 * Stores pressure in psi; bar is derived on each read, e.g. 100 psi ≈ 6.895 bar.
 */
package com.dralaren.shaftreaction.bluetooth

data class PressureMeasurement(
    val psi: Double,
    val timestamp: Long
) {
    val bar: Double get() = psi * PSI_TO_BAR

    companion object {
        const val PSI_TO_BAR = 0.0689475729
    }
}
