package com.dralaren.shaftreaction.ui.components

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

// Affix — 입력 앞/뒤에 붙는 고정 라벨.
data class Affix(
    val text: String,
    val minWidth: Dp = 0.dp,
)
