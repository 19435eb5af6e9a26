/*
 * Defines the app's text styles. One builder turns a size, weight and line-height multiplier into
 * a TextStyle on the shared font family and line-break rule. The named styles are built from it
 * once, when the object first initializes. numeric and sized adjust existing styles.
 */
package com.dralaren.shaftreaction.theme

import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.LineHeightStyle
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp

object HoeType {
    /**
     * Line height is size times the multiplier, so style(14f, Medium, 1.5f) gives 14sp text on
     * 21sp lines. Font padding is off and no line space is trimmed, so the line height alone sets
     * each line's height.
     */
    fun style(size: Float, weight: FontWeight, lineHeight: Float = 1.2f) = TextStyle(
        fontFamily = SpoqaHanSansNeo,
        fontWeight = weight,
        fontSize = size.sp,
        lineHeight = (size * lineHeight).sp,
        platformStyle = PlatformTextStyle(includeFontPadding = false),
        lineHeightStyle = LineHeightStyle(
            alignment = LineHeightStyle.Alignment.Center,
            trim = LineHeightStyle.Trim.None,
        ),
        lineBreak = KoreanLineBreak,
    )

    /**
     * The default multiplier is 1.2, so this 18sp heading gets 21.6sp lines.
     */
    val h1 = style(18f, FontWeight.Bold)
    val s1 = style(16f, FontWeight.Bold)
    val s2 = style(14f, FontWeight.Bold)
    /**
     * Body styles pass 1.5, so this 14sp text sits on 21sp lines.
     */
    val b1 = style(14f, FontWeight.Medium, 1.5f)
    val b1Regular = style(14f, FontWeight.Normal, 1.5f)
    val b2 = style(12f, FontWeight.Normal, 1.5f)
    val b2Medium = style(12f, FontWeight.Medium, 1.5f)
    val b2Bold = style(12f, FontWeight.Bold, 1.5f)
    val btn1 = style(16f, FontWeight.Medium)
    val btn2 = style(14f, FontWeight.Medium)
    val tab = style(15f, FontWeight.Medium)
    val kpi = style(24f, FontWeight.Bold)
    val toast = style(15f, FontWeight.Medium, 1.5f)

    // 고정폭 숫자(tnum)로 자릿수를 정렬한다
    val numeric = TextStyle(fontFeatureSettings = "tnum")

    // 글자 크기를 바꾸고 줄 높이를 그 1.2배로 맞춘다
    fun sized(base: TextStyle, size: TextUnit): TextStyle =
        base.copy(fontSize = size, lineHeight = size * 1.2f)
}
