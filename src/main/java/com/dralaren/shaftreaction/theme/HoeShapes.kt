package com.dralaren.shaftreaction.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.unit.dp

/**
모서리 모양
**/
object HoeShapes {
    val Input: RoundedCornerShape = RoundedCornerShape(HoeDimens.RadiusInput)   // 4
    val Base: RoundedCornerShape = RoundedCornerShape(HoeDimens.RadiusBase)     // 6
    val Dialog: RoundedCornerShape = RoundedCornerShape(10.dp)
    /**
     * The 50 is a percentage: a pill on wide items and a circle on squares.
     */
    val Full: RoundedCornerShape = RoundedCornerShape(50)     // 알약, 원(둥글)
}
