/*
 * Corner shapes. The input and base radii come from HoeDimens, and dialog sets its own radius.
 */
package com.dralaren.shaftreaction.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.unit.dp

/**
모서리 모양
**/
object HoeShapes {
    val input: RoundedCornerShape = RoundedCornerShape(HoeDimens.RadiusInput)   // 4
    val base: RoundedCornerShape = RoundedCornerShape(HoeDimens.RadiusBase)     // 6
    val dialog: RoundedCornerShape = RoundedCornerShape(10.dp)
    /**
     * An Int argument is a percent, so 50 rounds each corner by half the shorter side.
     */
    val full: RoundedCornerShape = RoundedCornerShape(50)     // 알약, 원(둥글)
}
