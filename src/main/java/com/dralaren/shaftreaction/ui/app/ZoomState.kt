/*
 * Keeps a Compose-observable zoom scale and pan position, steps the scale through the fixed
 * LEVELS, and restores the home position on reset.
 */
package com.dralaren.shaftreaction.ui.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.setValue

class ZoomState(private val homeX: Double, private val homeY: Double) {
    var scale by mutableDoubleStateOf(1.0)
    var x by mutableDoubleStateOf(homeX)
    var y by mutableDoubleStateOf(homeY)

    /**
     * At 4.0 the index is clamped to lastIndex, so zoomIn leaves the scale at 4.0.
     */
    fun zoomIn() { scale = LEVELS[(LEVELS.indexOf(scale) + 1).coerceAtMost(LEVELS.lastIndex)] }
    fun zoomOut() { scale = LEVELS[(LEVELS.indexOf(scale) - 1).coerceAtLeast(0)] }
    fun reset() { scale = 1.0; x = homeX; y = homeY }

    companion object { val LEVELS = listOf(1.0, 1.5, 2.0, 3.0, 4.0) }
}
