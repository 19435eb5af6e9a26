/*
 * Raw palette colors that HoeColors and ChartColors map to roles. The Main ramp runs from lightest
 * (5) to darkest (90), and the Gray ramp runs from white (Gray0) to near-black (Gray90).
 */
package com.dralaren.shaftreaction.theme

import androidx.compose.ui.graphics.Color

/**
기본 팔레트 색 정의.
**/
object HoePalette {
    // === 핵심 팔레트 Main ===
    val Main5: Color = Color(0xFFFCF5EF)
    /**
     * Color(Long) reads the value as 0xAARRGGBB, so the leading FF makes each entry fully opaque.
     */
    val Main10: Color = Color(0xFFF7E3D2)
    val Main20: Color = Color(0xFFF2C59D)
    val Main30: Color = Color(0xFFEFAA6B)
    val Main40: Color = Color(0xFFED892F)
    val Main50: Color = Color(0xFFED7100)
    val Main60: Color = Color(0xFFD15700)
    val Main70: Color = Color(0xFFAD3D00)
    val Main80: Color = Color(0xFF842700)
    val Main90: Color = Color(0xFF591500)

    // === 기본색 Gray ===
    val Gray0: Color = Color(0xFFFFFFFF)
    val Gray5: Color = Color(0xFFF8F8F8)
    val Gray10: Color = Color(0xFFF0F0F0)
    val Gray20: Color = Color(0xFFE4E4E4)
    val Gray30: Color = Color(0xFFDBDBDB)
    val Gray40: Color = Color(0xFFC6C6C6)
    val Gray50: Color = Color(0xFFBEBEBE)
    val Gray60: Color = Color(0xFF717171)
    val Gray70: Color = Color(0xFF555555)
    val Gray80: Color = Color(0xFF2D2D2D)
    val Gray90: Color = Color(0xFF1D1D1D)

    // === 의미색 ===
    val RedDark: Color = Color(0xFFE40C01)
    /**
     * HoeColors.statusInfo and ChartColors.lift and live all use this color, so changing it
     * changes status colors and chart bars together.
     */
    val BlueDark: Color = Color(0xFF0A72F2)
    val GreenDark: Color = Color(0xFF008233)
    val AmberWarning: Color = Color(0xFFC08400)
}
