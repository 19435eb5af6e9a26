package com.dralaren.shaftreaction.ui.components

import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

// 그리드 컬럼: 너비 비율, 정렬(text-align), 좌우 여백.
data class Col(
    val weight: Float,
    val align: TextAlign = TextAlign.Start,
    val startPadding: Dp = 16.dp,
    val endPadding: Dp = 16.dp,
    val minWidth: Dp = 0.dp,
)
