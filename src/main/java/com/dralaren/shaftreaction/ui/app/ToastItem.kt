package com.dralaren.shaftreaction.ui.app

/**
 * Toast 항목.
 */
data class ToastItem(
    val id: Long,
    val message: String,
    val kind: NoticeKind,
    val field: String?,
)
