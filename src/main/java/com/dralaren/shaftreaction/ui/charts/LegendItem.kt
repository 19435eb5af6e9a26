/*
 * Holds one chart legend entry: its label, color and optional line styling.
 */
package com.dralaren.shaftreaction.ui.charts

import androidx.compose.ui.graphics.Color

data class LegendItem(
    val label: String,
    val color: Color,
    val dash: FloatArray? = null,
    val thick: Boolean = false,
    val marker: Boolean = false,
)
