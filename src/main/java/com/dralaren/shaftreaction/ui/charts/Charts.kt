/*
 * Draws four chart pieces with Compose Canvas: an analysis plot of pressure against displacement,
 * a bearing sag plot, a semicircular pressure dial and a legend row. Each canvas draws in a fixed
 * logical space, and ViewBox maps that space to pixels through box.x, box.y and the scale box.s.
 * Both plots keep zoom and pan in a shared ZoomState, which the gesture handlers change and each
 * draw pass clamps before use. The visible value range then sets the tick values, and data points
 * go through a scale-and-offset transform so the zoom centre lands at the middle of the plot
 * frame. While zoomed in, the data layer is clipped to that frame.
 */
package com.dralaren.shaftreaction.ui.charts

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dralaren.shaftreaction.shaft.AnalysisAxes
import com.dralaren.shaftreaction.shaft.Fmt
import com.dralaren.shaftreaction.shaft.Phase
import com.dralaren.shaftreaction.shaft.PlotPoint
import com.dralaren.shaftreaction.shaft.Sag
import com.dralaren.shaftreaction.shaft.zoomAxisValues
import com.dralaren.shaftreaction.theme.ChartColors
import com.dralaren.shaftreaction.theme.HoeColors
import com.dralaren.shaftreaction.theme.HoePalette
import com.dralaren.shaftreaction.theme.HoeType
import com.dralaren.shaftreaction.theme.SpoqaHanSansNeo
import com.dralaren.shaftreaction.ui.app.AnalysisPoint
import com.dralaren.shaftreaction.ui.app.ShaftViewModel
import com.dralaren.shaftreaction.ui.app.ZoomState

import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

/**
 * 분석·처짐 플롯, 압력 다이얼, 범례를 Compose Canvas 로 그린다.
 *
 * 논리 좌표는 분석 500×400, 처짐 800×300, 다이얼 240×150 기준이며, 실제 Canvas 크기에 맞춰 [ViewBox] 로
 * 균등 스케일된다.
 */

// 정렬 배율 (label 의 anchor 0=좌, 1=우, 0.5=중앙)
private const val START = 0f
/**
 * Each anchor is a fraction of the measured text width taken off x: with MIDDLE, a 40 px label at
 * x = 100 starts at 80.
 */
private const val MIDDLE = 0.5f
private const val END = 1f

//MARK: - Drawing primitives

// 측정한 텍스트 폭에 anchor 를 곱해 가로 정렬하고, 첫 기준선을 baseline 에 맞춘다.
private fun DrawScope.label(
    measurer: TextMeasurer,
    text: String,
    x: Float,
    baseline: Float,
    size: Float,
    anchor: Float,
    color: Color = ChartColors.axisLabel,
    bold: Boolean = false
) {
    // The size argument is in pixels. Dividing by density gives an sp value that renders at that
    // pixel size only when the font scale is 1, because sp also scales with the user font setting.
    val style = TextStyle(
        color = color,
        fontSize = (size / density).sp,
        fontWeight = if (bold) FontWeight.Bold else FontWeight.Normal,
        fontFamily = SpoqaHanSansNeo
    )
    val result = measurer.measure(text, style)
    // With anchor 1 and a 60 px wide label, left = x - 60, so the text ends exactly at x.
    val left = x - result.size.width * anchor
    // Moves the top-left corner up by the first baseline, so the text baseline sits on the given y
    // rather than the top of the text box.
    val top = baseline - result.firstBaseline
    drawText(result, topLeft = Offset(left, top))
}

// MARK: - Analysis plot (500×400 논리 캔버스)

internal fun clampAnalysis(zoom: ZoomState) {
    // The plot frame spans logical x 48..480 (432 wide) and y 30..354 (324 tall). The visible
    // half-width is 432 / scale / 2, so at scale 2 it is 108 and the centre x may range over
    // 156..372. At scale 1 both bounds meet, pinning the centre to (264, 192). The scale must be
    // at least 1, because below that the bounds cross and coerceIn throws.
    val s = zoom.scale
    val hw = 432.0 / s / 2
    zoom.x = zoom.x.coerceIn(48 + hw, 480 - hw)
    val hh = 324.0 / s / 2
    zoom.y = zoom.y.coerceIn(30 + hh, 354 - hh)
}

// 현재 줌/팬으로 보이는 분석 화면의 값 범위이다: [가로 최소, 가로 최대, 세로 아래, 세로 위]
fun analysisAxisRange(zoom: ZoomState, axes: AnalysisAxes): DoubleArray {
    // Converts the visible logical window edges back to axis values. The larger logical y (zoom.y
    // + hh) is the lower screen edge, so it gives the bottom value. At scale 1 the window equals
    // the whole frame, so the full axis range is returned.
    val s = zoom.scale
    val hw = 432.0 / s / 2
    val hh = 324.0 / s / 2
    val (x1, x2) = axes.horizontalValue(zoom.x - hw) to axes.horizontalValue(zoom.x + hw)
    return doubleArrayOf(x1, x2, axes.verticalValue(zoom.y + hh), axes.verticalValue(zoom.y - hh))
}

/**
 * Displacement tick text keeps three decimals, while pressure ticks below use two.
 */
fun displacementTick(mm: Double): String = Fmt.trim(mm, 3)

@Composable
fun AnalysisPlot(viewModel: ShaftViewModel, modifier: Modifier = Modifier) {
    val measurer = rememberTextMeasurer()
    // The same ZoomState object is read here, clamped in the draw pass and changed by the gesture
    // handler.
    val zoom = viewModel.analysisZoom

    // The pointerInput key is viewModel, so the gesture loop restarts when it changes.
    // awaitEachGesture runs the handler once per gesture.
    Canvas(
        modifier.pointerInput(viewModel) { awaitEachGesture { handleAnalysisPlotGesture(viewModel, zoom) } }
    ) {
        // Clamping happens inside the draw pass, so every position and range computed below
        // already comes from an in-bounds centre.
        clampAnalysis(zoom) // 그리기 전에 줌/팬 중심을 플롯 영역 안으로 제한
        val axes = viewModel.analysisAxes

        val box = ViewBox(500f, 400f, this.size)
        val pressureUnit = viewModel.pressureUnit

        // 현재 줌/팬으로 보이는 축 범위
        val (xMin, xMax, yMin, yMax) = analysisAxisRange(zoom, axes).toList()

        // The frame edges are in pixels and stay fixed under zoom. Only tick positions and the
        // data layer move.
        val top = box.y(30.0)
        val bottom = box.y(354.0)
        val left = box.x(48.0)
        val right = box.x(480.0)

        // 하단 축 눈금
        val xTicks = if (axes.swapped) zoomAxisValues(xMin, xMax, 4).map { it to it }
        else zoomAxisValues(
            pressureUnit.fromBar(xMin),
            pressureUnit.fromBar(xMax),
            4
        ).map { it to pressureUnit.toBar(it) }
        // When the axes are not swapped, the bottom axis shows pressure. Ticks are picked in the
        // display unit and converted back to bar for placement, so the labels are round numbers in
        // the user's unit.
        for ((tv, bar) in xTicks) { // tv: 표시 값, bar: 위치 계산에 쓰는 값
            // Linear map from the visible range onto 48..480. For example, xMin 0, xMax 400 and
            // bar 100 give 48 + 0.25 × 432 = 156.
            val xv = 48 + (bar - xMin) / (xMax - xMin) * 432.0
            val sx = box.x(xv)
            drawLine(ChartColors.grid, Offset(sx, top), Offset(sx, bottom), strokeWidth = 1f)
            // Labels near the left edge (xv < 70) start at the tick, labels near the right edge
            // (xv > 456) end at it, and all others are centred, which keeps edge labels within the
            // frame.
            label(
                measurer,
                if (axes.swapped) displacementTick(tv) else Fmt.trim(tv, 2),
                sx,
                bottom + 19.dp.toPx(),
                12.dp.toPx(),
                if (xv < 70) START else if (xv > 456) END else MIDDLE
            )
        }

        // 좌측 축 눈금
        val yTicks = if (axes.swapped) zoomAxisValues(
            pressureUnit.fromBar(yMin),
            pressureUnit.fromBar(yMax),
            6
        ).map { it to pressureUnit.toBar(it) }
        else zoomAxisValues(yMin, yMax, 6).map { it to it }
        // The vertical axis is flipped so larger values sit higher. With yMin 0, yMax 2 and a tick
        // at 0.5, yv = 354 - 0.25 × 324 = 273.
        for ((tv, bar) in yTicks) {
            val yv = 354.0 - (bar - yMin) / (yMax - yMin) * 324.0
            val sy = box.y(yv)
            drawLine(ChartColors.grid, Offset(left, sy), Offset(right, sy), strokeWidth = 1f)
            // Left-axis labels are right-aligned 7 dp left of the axis, with the baseline 4 dp
            // below the grid line.
            label(
                measurer,
                if (axes.swapped) Fmt.trim(tv, 2) else displacementTick(tv),
                left - 7.dp.toPx(),
                sy + 4.dp.toPx(),
                12.dp.toPx(),
                END
            )
        }

        // Only the left and bottom edges of the frame are stroked.
        val axisPath = Path().apply {
            moveTo(left, top)
            lineTo(left, bottom)
            lineTo(right, bottom)
        }
        drawPath(axisPath, ChartColors.axis, style = Stroke(width = 1f))

        // 축 라벨 — 줌/팬과 무관하게 고정 위치
        val pu = "압력 (${pressureUnit.label})"
        val xAxisLabel = if (axes.swapped) "변위 (mm)" else pu  // 하단 축 라벨
        label(
            measurer,
            xAxisLabel,
            box.x(48.0 + 172),
            box.y(30.0 + 324.0 + 42),
            12 * box.s,
            START
        )
        // 좌측 축 라벨
        label(
            measurer,
            if (axes.swapped) pu else "변위 (mm)",
            box.x(8.0),
            box.y(20.0),
            12 * box.s,
            START
        )

        // ── 데이터 레이어 (줌/팬 반영) ──
        val sc = zoom.scale
        // The offsets place the zoom centre at the frame centre (264, 192). For example, with sc =
        // 2 and zoom.x = 200, offx = -136, so logical x 200 maps to 400 - 136 = 264.
        val offx = 264.0 - zoom.x * sc
        val offy = 192.0 - zoom.y * sc

        // 값(기압, 변위) → 줌/팬을 반영한 화면 좌표
        fun analysisOffset(pressureBar: Double, displacement: Double): Offset {
            // axes.toView puts pressure and displacement into logical view coordinates and handles
            // the swapped orientation. Zoom is then applied on top.
            val view = axes.toView(pressureBar, displacement)
            return Offset(
                box.x(view.x * sc + offx),
                box.y(view.y * sc + offy)
            )
        }

        // The data layer is a lambda so that it can run either inside clipRect or directly.
        val drawData: DrawScope.() -> Unit = {
            // 표시 단계까지의 측정 곡선. segment 가 바뀌는 곳에서는 선을 새로 시작한다.
            fun DrawScope.analysisCurve(pts: List<AnalysisPoint>, endStep: Int?, color: Color) {
                // A null endStep shows every point, and take stops at the list size when endStep
                // is larger.
                val shown = pts.take(endStep ?: pts.size)
                if (shown.isEmpty()) return
                val path = Path()
                shown.forEachIndexed { i, pt ->
                    val o = analysisOffset(pt.pressure, pt.displacement)
                    // For example, segments [0, 0, 1, 1] give two separate polylines, and no line
                    // joins point 1 to point 2.
                    if (i == 0 || shown[i - 1].segment != pt.segment) path.moveTo(o.x, o.y)
                    else path.lineTo(o.x, o.y)
                }
                // Stroke width scales with box.s but not with zoom, so curves keep their thickness
                // when magnified.
                drawPath(
                    path,
                    color,
                    style = Stroke(width = box.s * 2.5f, cap = StrokeCap.Round, join = StrokeJoin.Round)
                )
            }

            analysisCurve(
                viewModel.liftingPoints,
                viewModel.displayEndSteps.lifting,
                ChartColors.lift
            )
            analysisCurve(
                viewModel.loweringPoints,
                viewModel.displayEndSteps.lowering,
                ChartColors.lower
            )

            // 단계별 기울기 선
            val slopes = viewModel.slopes
            for (phase in Phase.entries) {
                // Phases without a slope line are skipped.
                val line = slopes.get(phase) ?: continue
                drawLine(
                    if (phase == Phase.LIFTING) ChartColors.lineL else ChartColors.lineD,
                    analysisOffset(line.start.x, line.start.y),
                    analysisOffset(line.end.x, line.end.y),
                    strokeWidth = box.s * 3f
                )
            }

            // 평균 기울기 직선(점선)
            viewModel.analysisOutcome().meanLine?.let { m ->
                drawLine(
                    ChartColors.mean,
                    analysisOffset(m.start.x, m.start.y),
                    analysisOffset(m.end.x, m.end.y),
                    strokeWidth = box.s * 3f,
                    pathEffect = PathEffect.dashPathEffect(
                        floatArrayOf(
                            box.s * 8f,
                            box.s * 6f
                        )
                    )
                )
            }

            // 수동 입력 점 — 단계 색으로 채우고 흰 테두리
            for ((phase, pressureBar, displacement) in viewModel.barTable.manualPoints()) {
                // Manual points keep a fixed radius of 4 logical units at any zoom. The white
                // outline drawn over the fill separates overlapping dots.
                val c = analysisOffset(pressureBar, displacement)
                val color = if (phase == Phase.LIFTING) ChartColors.lift else ChartColors.lower
                drawCircle(color, box.s * 4f, c)
                drawCircle(
                    HoePalette.Gray0,
                    box.s * 4f,
                    c,
                    style = Stroke(box.s * 1.5f)
                )
            }

            // 기울기 선 끝점 — 흰 원에 선 색 테두리
            for (phase in Phase.entries) {
                // End circles are drawn after the manual points, so they appear on top. Each one
                // is a white disc with a ring in the line colour.
                val line = slopes.get(phase) ?: continue
                val color = if (phase == Phase.LIFTING) ChartColors.lineL else ChartColors.lineD
                for (pt in listOf(line.start, line.end)) {
                    val o = analysisOffset(pt.x, pt.y)
                    // The white fill hides the curve under the handle before the coloured ring is
                    // stroked.
                    drawCircle(HoePalette.Gray0, box.s * 10f, o)
                    drawCircle(
                        color,
                        box.s * 10f,
                        o,
                        style = Stroke(box.s * 3f)
                    )
                }
            }

            // 마지막으로 표시되는 측정 점
            listOf(
                viewModel.liftingPoints to ChartColors.lift,
                viewModel.loweringPoints to ChartColors.lower
            ).forEachIndexed { i, (pts, color) ->
                val endStep = if (i == 0) viewModel.displayEndSteps.lifting else viewModel.displayEndSteps.lowering
                // The last shown point of each phase uses the same endStep as its curve. Its
                // radius is multiplied by sc, unlike the other markers: at sc = 2 it is 6 logical
                // units × box.s.
                pts.take(endStep ?: pts.size).lastOrNull()?.let { pt ->
                    drawCircle(
                        color,
                        sc.toFloat() * 3f * box.s,
                        analysisOffset(pt.pressure, pt.displacement)
                    )
                }
            }

            // 공통 종료 범위 컨트롤 바
            if (viewModel.commonEndVisible) {
                // The handle position comes in logical coordinates without zoom. Only the
                // coordinate along the pressure axis is then transformed below.
                val handle = commonEndHandle(axes, viewModel.commonEndBar)

                val dash = PathEffect.dashPathEffect(
                    floatArrayOf(
                        box.s * 5f,
                        box.s * 4f
                    )
                )
                // In swapped mode pressure is vertical, so the range marker becomes a horizontal
                // line, with its handle drawn on the left axis.
                if (axes.swapped) { // 수평선, 좌측 축 위에 손잡이
                    val y = box.y(handle.y * sc + offy)
                    drawLine(
                        ChartColors.rangeLine,
                        Offset(left, y),
                        Offset(right, y),
                        strokeWidth = box.s * 2f,
                        pathEffect = dash
                    )
                    drawCircle(HoePalette.Gray0, box.s * 12f, Offset(left, y))
                    drawCircle(
                        ChartColors.rangeHandle,
                        box.s * 12f,
                        Offset(left, y),
                        style = Stroke(box.s * 3f)
                    )
                } else { // 수직선, 위쪽 손잡이 + 라벨
                    // Only x follows zoom. The handle stays at logical y 36, so it remains near
                    // the top of the frame at any zoom level.
                    val x = box.x(handle.x * sc + offx)
                    drawLine(
                        ChartColors.rangeLine,
                        Offset(x, box.y(36.0)),
                        Offset(x, bottom),
                        strokeWidth = box.s * 2f,
                        pathEffect = dash
                    )
                    drawCircle(HoePalette.Gray0, box.s * 12f, Offset(x, box.y(36.0)))
                    drawCircle(
                        ChartColors.rangeHandle,
                        box.s * 12f,
                        Offset(x, box.y(36.0)),
                        style = Stroke(box.s * 3f)
                    )
                    // Clamps the label start (handle.x - 35) into 55..397 before the zoom
                    // transform. For example, handle.x = 60 gives 25, which is raised to 55.
                    val labelX = max(
                        55.0,
                        min(397.0, handle.x - 35.0)
                    ) // 라벨이 플롯 밖으로 나가지 않도록 제한
                    // Label size and y are fixed, and only its x follows the zoom transform.
                    label(
                        measurer,
                        "공통 종료",
                        box.x(labelX * sc + offx),
                        box.y(22.0),
                        box.s * 11f,
                        START,
                        color = HoeColors.textPrimary,
                        bold = true
                    )
                }
            }
        }

        // 확대 중에는 데이터가 플롯 영역 밖으로 넘치지 않게 클립
        if (sc > 1) clipRect(left, top, right, bottom) { drawData() } else drawData()
    }
}

// 공통 종료 손잡이의 논리 좌표 — 가로/세로 모드에 따라 축 위에 놓인다.
internal fun commonEndHandle(axes: AnalysisAxes, bar: Double): PlotPoint {
    // Passes displacementMin so that only the pressure coordinate matters. The other coordinate is
    // then replaced by the axis position: x 48 for the left axis, or y 36 near the top.
    val view = axes.toView(bar, axes.displacementMin)
    if (axes.swapped) return PlotPoint(48.0, view.y)
    return PlotPoint(view.x, 36.0)
}

//MARK: - Sag plot (800×300 논리 캔버스)

internal fun clampSag(zoom: ZoomState) {
    // The sag frame spans x 64..760 (696 wide) and y 30..254 (224 tall). Here hw = 348 / scale is
    // already half the width. At scale 1 the centre is pinned to (412, 142), and at scale 2 x may
    // range over 238..586.
    val s = zoom.scale
    val hw = 348.0 / s
    zoom.x = zoom.x.coerceIn(64.0 + hw, 760.0 - hw)
    val hh = 112.0 / s
    zoom.y = zoom.y.coerceIn(30.0 + hh, 254.0 - hh)
}

@Composable
fun SagPlot(result: Sag.Result, zoom: ZoomState, modifier: Modifier = Modifier) {
    val measurer = rememberTextMeasurer()

    Canvas(
        modifier.pointerInput(zoom) { awaitEachGesture { handleSagPlotZoom(zoom) } }
    ) {
        clampSag(zoom) // 그리기 전에 줌/팬 중심을 플롯 영역 안으로 제한
        val box = ViewBox(800f, 300f, this.size)
        val s = zoom.scale
        val axisMax = result.axisMax
        val axisMin = result.axisMin

        // 현재 줌/팬으로 보이는 베어링 번호 범위와 값 범위
        val hw = 348.0 / s
        // Bearing index i sits at logical x 64 + 116·i, so bearing number n = i + 1. At scale 1
        // with x = 412 this gives bearings 1 through 7 across the frame.
        val bearingLo = 1.0 + (zoom.x - hw - 64.0) / 116.0
        val bearingHi = 1.0 + (zoom.x + hw - 64.0) / 116.0
        val hh = 112.0 / s
        val span = axisMax - axisMin
        // Logical y 30 maps to axisMax and y 254 to axisMin, so at scale 1 valueTop = axisMax and
        // valueBottom = axisMin.
        val valueTop = axisMax - (zoom.y - hh - 30.0) * span / 224.0
        val valueBottom = axisMax - (zoom.y + hh - 30.0) * span / 224.0

        val left = box.x(64.0)
        val right = box.x(760.0)
        val top = box.y(30.0)
        val bottom = box.y(254.0)

        // 하단 축 눈금 (베어링 번호)
        for (n in ceil(bearingLo - 1e-8).toInt()..floor(bearingHi + 1e-8).toInt()) {
            // The 1e-8 margins in the loop bounds keep edge ticks that float error puts just
            // outside the range. Each tick is then placed linearly over the 696-unit width.
            val tx = box.x(64.0 + (n - bearingLo) / (bearingHi - bearingLo) * 696.0)
            drawLine(ChartColors.grid, Offset(tx, top), Offset(tx, bottom), strokeWidth = 1f)
            label(
                measurer,
                n.toString(),
                tx,
                bottom + 18.dp.toPx(),
                12.dp.toPx(),
                MIDDLE
            )
        }

        // 좌측 축 눈금 (처짐 mm)
        for (v in zoomAxisValues(valueBottom, valueTop, 5)) {
            // Value ticks are placed linearly between valueBottom (y 254) and valueTop (y 30).
            val ty = box.y(254.0 - (v - valueBottom) / (valueTop - valueBottom) * 224.0)
            drawLine(ChartColors.grid, Offset(left, ty), Offset(right, ty), strokeWidth = 1f)
            label(
                measurer,
                Fmt.trim(v, 3),
                left - 8.dp.toPx(),
                ty + 4.dp.toPx(),
                12.dp.toPx(),
                END
            )
        }

        val axisPath = Path().apply {
            moveTo(left, top)
            lineTo(left, bottom)
            lineTo(right, bottom)
        }
        drawPath(axisPath, ChartColors.axis, style = Stroke(width = 1f))

        // The axis titles use fixed logical positions and ignore zoom.
        label(measurer, "Main Bearing No.", box.x(412.0), box.y(294.0), box.s * 12f, MIDDLE)
        label(measurer, "mm", box.x(18.0), box.y(18.0), 12f * box.s, START)

        // For an invalid result only the frame, ticks and titles are drawn, and return@Canvas
        // leaves the draw lambda.
        if (!result.valid) return@Canvas

        // Same centring as the analysis plot, with (412, 142) as the frame centre.
        val offx = 412.0 - zoom.x * s
        val offy = 142.0 - zoom.y * s

        // 베어링 인덱스 → 줌/팬을 반영한 화면 x
        fun sx(i: Int): Float = box.x((64.0 + i * 116.0) * s + offx)

        // 처짐 값 → 줌/팬을 반영한 화면 y
        fun sy(v: Double): Float = box.y((30.0 + (axisMax - v) / (axisMax - axisMin) * 224.0) * s + offy)

        // Kept as a lambda so that it can run clipped or unclipped, as in the analysis plot.
        val drawData: DrawScope.() -> Unit = {
            // 유한한 값만 이어 그리고, 값이 없는 곳에서는 선을 끊는다.
            fun DrawScope.line(values: List<Double>, color: Color, width: Float, dash: FloatArray? = null) {
                val path = Path()
                // A non-finite value resets drawing, so the next finite value starts a new
                // subpath. For example, [1, NaN, 2, 3] gives a lone moveTo at index 0 and then a
                // line from index 2 to 3.
                var drawing = false
                values.forEachIndexed { i, v ->
                    if (v.isFinite()) {
                        if (drawing) {
                            path.lineTo(sx(i), sy(v))
                        } else {
                            path.moveTo(sx(i), sy(v))
                            drawing = true
                        }
                    } else {
                        drawing = false
                    }
                }
                drawPath(
                    path,
                    color,
                    style = Stroke(
                        width = box.s * width,
                        cap = StrokeCap.Round,
                        join = StrokeJoin.Round,
                        pathEffect = dash?.let {
                            // Dash and gap lengths are in logical units and are scaled by box.s,
                            // so the pattern grows with the canvas.
                            PathEffect.dashPathEffect(it.map { d -> d * box.s }.toFloatArray())
                        }
                    )
                )
            }

            line(result.maximumCurve, ChartColors.sagLimit, 2f, floatArrayOf(6f, 5f))
            line(result.nominalCurve, ChartColors.sagNominal, 2f, floatArrayOf(2f, 4f))
            line(result.minimumCurve, ChartColors.sagLimit, 2f, floatArrayOf(6f, 5f))
            line(result.exhaustCurve, ChartColors.sagExhaust, 3f)
            line(result.manCurve, ChartColors.sagMan, 3f)

            // 측정 곡선의 각 점 — 곡선 색으로 채우고 흰 테두리
            for ((values, color) in listOf(
                result.exhaustCurve to ChartColors.sagExhaust,
                result.manCurve to ChartColors.sagMan
            )) {
                // Only finite values get a marker, matching the gaps in the lines.
                values.forEachIndexed { i, v ->
                    if (v.isFinite()) {
                        drawCircle(color, box.s * 4f, Offset(sx(i), sy(v)))
                        drawCircle(
                            HoePalette.Gray0,
                            box.s * 4f,
                            Offset(sx(i), sy(v)),
                            style = Stroke(box.s * 2f)
                        )
                    }
                }
            }
        }

        // 확대 중에는 데이터가 플롯 영역 밖으로 넘치지 않게 클립
        if (s > 1) clipRect(left, top, right, bottom) { drawData() } else drawData()
    }
}

//MARK: - Pressure dial (240×150 논리 캔버스)

// 0~1000 bar 를 반원 게이지와 바늘로 표시한다.
@Composable
fun PressureDial(pressureBar: Double, maxLabel: String, modifier: Modifier = Modifier) {
    val measurer = rememberTextMeasurer()

    // The canvas height is fixed at 96 dp, while the width fills the parent.
    Canvas(modifier.fillMaxWidth().height(96.dp)) {
        val box = ViewBox(240f, 150f, this.size)
        // The gauge circle is centred at logical (120, 120) with radius 85, and only its upper
        // half is drawn.
        val radius = 85f * box.s
        val center = Offset(box.x(120.0), box.y(120.0))
        val rect = Rect(center.x - radius, center.y - radius, center.x + radius, center.y + radius)

        // Compose angles start at 3 o'clock and increase clockwise, so a 180° start with a 180°
        // sweep traces the upper half from left to right.
        drawArc(
            HoePalette.Gray10,
            180f,
            180f,
            false,
            rect.topLeft,
            rect.size,
            style = Stroke(18f * box.s, cap = StrokeCap.Round)
        )
        // The scale is fixed at 1000 bar, and maxLabel is only text. For example, 500 bar gives
        // 0.5, a 90° arc. Values above 1000 fill the whole arc, and negative values give 0.
        val fraction = (pressureBar / 1000.0).coerceIn(0.0, 1.0).toFloat()
        if (fraction > 0f) {
            drawArc(
                ChartColors.live,
                180f,
                fraction * 180f,
                false,
                rect.topLeft,
                rect.size,
                style = Stroke(18f * box.s, cap = StrokeCap.Round)
            )
        }

        // 바늘: 왼쪽(0)에서 오른쪽(최대)까지 반원
        val angle = Math.toRadians(fraction * 180f - 90f - 90.0)
        // The needle angle is fraction × 180 - 180 degrees: 0 points left (-180°), 0.5 points up
        // (-90°, since negative y is up) and 1 points right (0°).
        val needle = 66f * box.s
        drawLine(
            HoePalette.Gray80,
            center,
            Offset(
                center.x + (cos(angle) * needle).toFloat(),
                center.y + (needle * sin(angle)).toFloat()
            ),
            strokeWidth = 3f * box.s
        )
        // The hub disc is drawn after the needle, so it covers the needle's base at the centre.
        drawCircle(HoeColors.textPrimary, 7f * box.s, center)

        // The end labels sit below the arc ends: "0" starts at x 27 and maxLabel ends at x 213.
        label(measurer, "0", box.x(27.0), box.y(142.0), 12f * box.s, START, HoeColors.textTertiary)
        label(measurer, maxLabel, box.x(213.0), box.y(142.0), 12f * box.s, END, HoeColors.textTertiary)
    }
}

//MARK: - Legend

// gap 20 가로 배치, 마커 16×4(marker 면 10dp 원) + gap 5 + 라벨
@Composable
fun Legend(items: List<LegendItem>, modifier: Modifier = Modifier) {
    Row(
        modifier,
        horizontalArrangement = Arrangement.spacedBy(20.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        for (item in items) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Marker items show a ringed dot; all other items show a 16 × 4 dp line sample.
                if (item.marker) {
                    Canvas(Modifier.size(10.dp)) {
                        val s = 2.dp.toPx() // 테두리 두께
                        drawCircle(HoePalette.Gray0, size.minDimension / 2f)
                        // The radius is reduced by half the stroke width so the 2 dp ring stays
                        // inside the 10 dp canvas.
                        drawCircle(item.color, size.minDimension / 2f - s / 2f, style = Stroke(s))
                    }
                } else {
                    Canvas(Modifier.width(16.dp).height(4.dp)) {
                        // Thick items use a 4 dp stroke and others 3 dp, drawn along the vertical
                        // centre of the 4 dp canvas.
                        val s = (if (item.thick) 4f else 3f).dp.toPx()
                        val y = size.height / 2f
                        drawLine(
                            item.color,
                            Offset(0f, y),
                            Offset(size.width, y),
                            strokeWidth = s,
                            pathEffect = item.dash?.let {
                                // Dash entries are treated as dp and multiplied by density to get
                                // pixels.
                                PathEffect.dashPathEffect(
                                    it.map { v -> v * density }.toFloatArray()
                                )
                            }
                        )
                    }
                }
                // A 5 dp spacer separates the sample from its label.
                Box(Modifier.size(5.dp))
                Text(item.label, color = HoeColors.textSecondary, style = HoeType.b2)
            }
        }
    }
}
