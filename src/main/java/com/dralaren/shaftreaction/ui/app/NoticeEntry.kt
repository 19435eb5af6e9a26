package com.dralaren.shaftreaction.ui.app

/** 누적 알림 로그 항목 — 벨 popover 에서 재확인. time 은 미리 포맷된 시각 문자열. */
data class NoticeEntry(
    val id: Long,
    val message: String,
    val kind: NoticeKind,
    val read: Boolean,
    val time: String,
)
