/*
 * Immutable value pairing an actual pressure and displacement with its capture timestamp.
 */
package com.dralaren.shaftreaction.ui.app

data class BarCapture(
    val actualPressure: Double,
    val displacement: Double,
    val capturedAt: Long,
)
