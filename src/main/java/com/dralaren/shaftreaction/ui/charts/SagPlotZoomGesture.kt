package com.dralaren.shaftreaction.ui.charts

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.positionChange
import com.dralaren.shaftreaction.ui.app.ZoomState

// 확대 상태에서 그래프 영역을 한 손가락으로 끌어 이동(팬). AwaitPointerEventScope 확장.
internal suspend fun AwaitPointerEventScope.handleSagPlotZoom(zoom: ZoomState) {
    // requireUnconsumed = false lets a press already consumed by another handler still start a
    // pan.
    val first = awaitFirstDown(requireUnconsumed = false)
    val box = ViewBox(800f, 300f, Size(size.width.toFloat(), size.height.toFloat()))
    // 800×300 viewBox 좌표에서 그래프 영역 안에서 시작한 드래그만 처리
    val insideOrigin =
        box.vx(first.position.x) in 64.0..760.0 &&
                box.vy(first.position.y) in 30.0..254.0
    // Without zoom, or when the press starts outside the plot, return before consuming so other
    // handlers still get the gesture.
    if (zoom.scale <= 1.0 || !insideOrigin) return
    first.consume()
    // Each move is computed from the start window and the total drag, so clamping never builds up
    // drift.
    val sx = zoom.x; val sy = zoom.y
    var dx = 0f; var dy = 0f
    while (true) {
        val event = awaitPointerEvent()
        val change = event.changes.firstOrNull { it.id == first.id } ?: break
        if (!change.pressed) break
        dx += change.positionChange().x; dy += change.positionChange().y
        change.consume()
        // 손가락 이동 = 콘텐츠 이동 (보이는 창 반대방향).
        zoom.x = sx - dx / box.s / zoom.scale
        zoom.y = sy - dy / box.s / zoom.scale
        clampSag(zoom)
    }
}
