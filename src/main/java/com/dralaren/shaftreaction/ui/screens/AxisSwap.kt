package com.dralaren.shaftreaction.ui.screens

/** 축 교환 상태와 토글 콜백. */
internal class AxisSwap(val swapped: Boolean, val onToggle: () -> Unit)
