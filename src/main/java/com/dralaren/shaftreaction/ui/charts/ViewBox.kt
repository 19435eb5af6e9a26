package com.dralaren.shaftreaction.ui.charts

import androidx.compose.ui.geometry.Size

// viewBox(내부 mm/좌표) → 화면 px 매핑.
// preserveAspectRatio="xMidYMid meet" : 종횡비 유지, 가운데 정렬, 여백은 레터박스.
internal class ViewBox(
    val width: Float,
    val height: Float,
    size: Size,
) {
    /**
     * Smaller ratio makes the whole viewBox fit: 1600×300 px gives s = 1, ox = 400, oy = 0.
     */
    val s: Float = minOf(size.width / width, size.height / height)
    val ox: Float = (size.width - width * s) / 2f
    val oy: Float = (size.height - height * s) / 2f

    fun x(v: Double): Float = ox + v.toFloat() * s
    /**
     * x and y share the same s, so one unit has equal width and height.
     */
    fun y(v: Double): Float = oy + v.toFloat() * s

    // 역변환 — 화면 px → viewBox 좌표.
    fun vx(px: Float): Double = ((px - ox) / s).toDouble()
    fun vy(py: Float): Double = ((py - oy) / s).toDouble()
}
