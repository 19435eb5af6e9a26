package com.dralaren.shaftreaction.ui.app

import com.dralaren.shaftreaction.shaft.SignalClass

/** 하나의 모듈 업링크에 대한 화면용 상태 묶음. */
data class ModuleStatus(
    val detected: Boolean,
    val connecting: Boolean,
    val connected: Boolean,
    val receiving: Boolean,
    val signal: SignalClass,
    val rssiText: String,
    /** 표시할 측정값 문자열. null 이면 표시할 값 없음. */
    val reading: String?,
    val error: String?,
)
