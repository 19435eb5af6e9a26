package com.dralaren.shaftreaction.ui.app

/** 초기화 확인 창 상태. */
data class ResetDialog(val testKey: Int, val title: String, val description: String)
