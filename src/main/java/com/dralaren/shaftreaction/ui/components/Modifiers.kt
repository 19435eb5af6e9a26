/*
 * Ripple-free clicks and 1dp edge lines drawn behind content; each line spans the full edge of the
 * size the element has at its place in the modifier chain.
 */
package com.dralaren.shaftreaction.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.dralaren.shaftreaction.theme.HoeColors

// 물결(ripple) 없는 클릭.
fun Modifier.plainClick(onClick: () -> Unit): Modifier =
    clickable(interactionSource = null, indication = null, onClick = onClick)

// 1dp 구분선: 시작(왼쪽)·위·아래 가장자리.
fun Modifier.startLine(color: Color = HoeColors.borderPanel): Modifier = drawBehind {
    // A stroke is centered on its path, so the half-width offset keeps the whole 1dp inside the
    // edge; the top and bottom lines are offset the same way.
    val w = 1.dp.toPx()
    drawLine(color, Offset(w / 2, 0f), Offset(w / 2, size.height), w)
}

fun Modifier.topLine(color: Color = HoeColors.borderPanel): Modifier = drawBehind {
    val w = 1.dp.toPx()
    drawLine(color, Offset(0f, w / 2), Offset(size.width, w / 2), w)
}

fun Modifier.bottomLine(color: Color = HoeColors.borderPanel): Modifier = drawBehind {
    val w = 1.dp.toPx()
    drawLine(color, Offset(0f, size.height - w / 2), Offset(size.width, size.height - w / 2), w)
}
