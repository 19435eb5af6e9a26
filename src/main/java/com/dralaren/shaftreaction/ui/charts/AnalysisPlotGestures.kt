package com.dralaren.shaftreaction.ui.charts

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.unit.dp
import com.dralaren.shaftreaction.shaft.AnalysisAxes
import com.dralaren.shaftreaction.shaft.Phase
import com.dralaren.shaftreaction.ui.app.ShaftViewModel
import com.dralaren.shaftreaction.ui.app.ZoomState
import kotlin.math.hypot

/**
 * Жесты на холсте графика.
 *
 * Касание опорной точки линии наклона начинает её перетаскивание, касание точки деления — её
 * перетаскивание; в режиме выбора точки деления касание графика выбирает её, а при увеличении
 * перетаскивание по графику сдвигает видимую часть.
 */
internal suspend fun AwaitPointerEventScope.handleAnalysisPlotGesture(
    viewModel: ShaftViewModel,
    zoom: ZoomState,
) {
    // Starts even when another handler has already consumed the press.
    val down = awaitFirstDown(requireUnconsumed = false)

    val axes = viewModel.analysisAxes
    val box = ViewBox(500f, 400f, Size(size.width.toFloat(), size.height.toFloat()))
    val z = zoom.scale
    // Translation that keeps view coordinate zoom.x at x = 264 at any scale: with z = 2 and zoom.x
    // = 100, baseX = 64, and 100·2 + 64 = 264.
    val baseX = 264.0 - zoom.x * z
    val baseY = 192.0 - zoom.y * z

    val handleHit = 28.dp.toPx()
    val pos = down.position

    // Первая конечная точка линии наклона в пределах захвата — только пока не идёт выбор точки
    // деления.
    var slopeHit: Pair<Phase, Boolean>? = null
    // Slope handles are skipped while picking, so a tap there picks the point instead of grabbing
    // a handle.
    if (!viewModel.selectingCommonEnd) {
        Phase.entries.forEach { phase ->
            val line = viewModel.slopes[phase] ?: return@forEach
            listOf(true to line.start, false to line.end).forEach { (isStart, p) ->
                val (vx, vy) = axes.toView(p.x, p.y)
                val sx = box.x(vx * z + baseX)
                val sy = box.y(vy * z + baseY)
                // Keeps the first hit in Phase.entries order, start before end, when handles
                // overlap.
                if (slopeHit == null && hypot(sx - pos.x, sy - pos.y) <= handleHit) slopeHit = phase to isStart
            }
        }
    }

    // Точка деления в экранных координатах. Масштаб и сдвиг ложатся только на одну ось — какую
    // именно, зависит от axes.swapped.
    val common = commonEndHandle(axes, viewModel.commonEndBar)
    val commonSx = box.x(if (axes.swapped) common.x else common.x * z + baseX)
    val commonSy = box.y(if (axes.swapped) common.y * z + baseY else common.y)

    val overCommon = viewModel.commonEndVisible &&
        viewModel.canDragCommonEnd &&
        hypot(commonSx - pos.x, commonSy - pos.y) <= handleHit

    // Plot area bounds, in view units.
    val overPlot =
        box.vx(pos.x) in 48.0..480.0 && box.vy(pos.y) in 30.0..354.0

    // Priority order: slope handle, then the dividing point, then picking, then panning.
    val slope = slopeHit
    if (slope != null) {
        down.consume()
        viewModel.beginSlopeDrag(slope.first)
        while (true) {
            val event = awaitPointerEvent()
            // The drag ends when the pointer drops out of the event or is released; the matching
            // end call still runs after the loop.
            val change = event.changes.firstOrNull { it.id == down.id } ?: break
            if (!change.pressed) break
            change.consume()
            viewModel.dragSlope(
                slope.first,
                slope.second,
                pressureAt(axes, box, baseX, z, baseY, change.position),
            )
        }
        viewModel.endSlopeDrag(slope.first)
        return
    }

    when {
        overCommon -> {
            down.consume()
            while (true) {
                val event = awaitPointerEvent()
                val change = event.changes.firstOrNull { it.id == down.id } ?: break
                if (!change.pressed) break
                change.consume()
                viewModel.dragCommonEnd(
                    pressureAt(axes, box, baseX, z, baseY, change.position),
                )
            }
            viewModel.endCommonEndDrag()
            return
        }

        // Picking is a single tap with no drag loop.
        viewModel.selectingCommonEnd && overPlot -> {
            down.consume()
            viewModel.pickCommonEnd(pressureAt(axes, box, baseX, z, baseY, pos))
            return
        }
    }

    // Panning happens only when zoomed in and the press starts inside the plot.
    if (zoom.scale > 1.0 && overPlot) {
        down.consume()
        // The pan is worked out from the starting offset, not added step by step, so each
        // clampAnalysis result is not carried into the next step.
        val startX = zoom.x
        val startY = zoom.y
        var totalX = 0f
        var totalY = 0f
        while (true) {
            val event = awaitPointerEvent()
            val change = event.changes.firstOrNull { it.id == down.id } ?: break
            if (!change.pressed) break
            totalX += change.positionChange().x
            totalY += change.positionChange().y
            change.consume()
            // Сдвиг накапливается от начального положения и переводится в единицы графика с учётом масштаба.
            zoom.x = startX - totalX / box.s / zoom.scale
            zoom.y = startY - totalY / box.s / zoom.scale
            clampAnalysis(zoom)
        }
    }
}

/** Давление в точке под пальцем: снимаем обе экранные координаты вне зависимости от поворота. */
private fun pressureAt(
    axes: AnalysisAxes,
    box: ViewBox,
    baseX: Double,
    z: Double,
    baseY: Double,
    pos: Offset,
): Double = axes.pressureAt((box.vx(pos.x) - baseX) / z, (box.vy(pos.y) - baseY) / z)
