package com.dralaren.shaftreaction.ui.components

/**
 * 입력칸 상태.
 *  - NORMAL: 편집 가능.
 *  - READONLY: 읽기 전용 — 편집은 차단.
 *  - DISABLED: 비활성.
 */
enum class InputState {
    NORMAL,
    READONLY,
    DISABLED,
}
