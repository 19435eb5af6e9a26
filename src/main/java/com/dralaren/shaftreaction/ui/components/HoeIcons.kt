/*
 * Builds placeholder vector icons: each is one solid shape on a 24 by 24 viewport, filled black so
 * that Icon's tint recolours it. The polygon and circle helpers extend PathBuilder and are called
 * inside icon's builder lambda. Every icon is a val, built once when the object is first accessed.
 */
package com.dralaren.shaftreaction.ui.components

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathBuilder
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.unit.dp

/**
 * 아이콘 자리표시: 그림 대신 아이콘마다 서로 다른 단색 도형 하나(24×24 격자).
 * Icon(tint = …) 이 색을 칠한다.
 */
object HoeIcons {
    /**
     * The viewport matches the 24dp size, so at the default size path coordinates are dp. evenOdd
     * selects the EvenOdd fill rule instead of NonZero.
     */
    private fun icon(name: String, evenOdd: Boolean = false, shape: PathBuilder.() -> Unit): ImageVector =
        ImageVector.Builder(name, 24.dp, 24.dp, 24f, 24f)
            .path(fill = SolidColor(Color.Black), pathFillType = if (evenOdd) PathFillType.EvenOdd else PathFillType.NonZero, pathBuilder = shape)
            .build()

    /**
     * xy holds flat x,y pairs. The first pair starts the path, each later pair draws a line, and
     * close returns to the start; for example, ruler passes 8 values for four corners.
     */
    private fun PathBuilder.polygon(vararg xy: Float) {
        moveTo(xy[0], xy[1])
        for (i in 2 until xy.size step 2) lineTo(xy[i], xy[i + 1])
        close()
    }

    /**
     * Two half arcs, from the left point to the right one and back, make the full circle. A single
     * arc cannot, because its start and end points would coincide.
     */
    private fun PathBuilder.circle(cx: Float, cy: Float, r: Float) {
        moveTo(cx - r, cy)
        arcTo(r, r, 0f, false, true, cx + r, cy)
        arcTo(r, r, 0f, false, true, cx - r, cy)
        close()
    }

    /** 집: 지붕 있는 오각형 */
    val house: ImageVector = icon("house") { polygon(12f, 2f, 22f, 11f, 19f, 11f, 19f, 21f, 5f, 21f, 5f, 11f, 2f, 11f) }
    /** 설정: 팔각형 */
    val settings: ImageVector = icon("settings") { polygon(8f, 2f, 16f, 2f, 22f, 8f, 22f, 16f, 16f, 22f, 8f, 22f, 2f, 16f, 2f, 8f) }
    /** 목표: 원 */
    val target: ImageVector = icon("target") { circle(12f, 12f, 10f) }
    /** 측정: 마름모 */
    val activity: ImageVector = icon("activity") { polygon(12f, 2f, 22f, 12f, 12f, 22f, 2f, 12f) }
    /** 이력: 육각형 */
    val history: ImageVector = icon("history") { polygon(7f, 3f, 17f, 3f, 22f, 12f, 17f, 21f, 7f, 21f, 2f, 12f) }
    /** 리포트: 세로 직사각형 */
    val clipboardCheck: ImageVector = icon("clipboardCheck") { polygon(5f, 2f, 19f, 2f, 19f, 22f, 5f, 22f) }
    /** 자: 가로 막대 */
    val ruler: ImageVector = icon("ruler") { polygon(2f, 8f, 22f, 8f, 22f, 16f, 2f, 16f) }
    /** 그래프: 높이가 다른 막대 셋 */
    val chartSpline: ImageVector = icon("chartSpline") {
        polygon(3f, 14f, 8f, 14f, 8f, 21f, 3f, 21f)
        polygon(10f, 8f, 15f, 8f, 15f, 21f, 10f, 21f)
        polygon(17f, 3f, 22f, 3f, 22f, 21f, 17f, 21f)
    }
    /** 문서: 정사각형 */
    val fileText: ImageVector = icon("fileText") { polygon(3f, 3f, 21f, 3f, 21f, 21f, 3f, 21f) }
    /** 게이지: 반원 */
    val gauge: ImageVector = icon("gauge") {
        // Arc of radius 10 from (2,17) to (22,17) over the top, centred at (12,17); close draws
        // the flat bottom edge.
        moveTo(2f, 17f)
        arcTo(10f, 10f, 0f, false, true, 22f, 17f)
        close()
    }
    /** 펼치기: 아래 삼각형 */
    val chevronDown: ImageVector = icon("chevronDown") { polygon(4f, 8f, 20f, 8f, 12f, 17f) }
    /** 다시 검색: 고리 */
    val refreshCw: ImageVector = icon("refreshCw", evenOdd = true) {
        // Under even-odd filling, points inside both circles are crossed twice and stay empty,
        // leaving a ring 5 units wide.
        circle(12f, 12f, 10f)
        circle(12f, 12f, 5f)
    }
}
