package com.dralaren.shaftreaction.shaft

import kotlinx.serialization.Serializable

/**
 * 재측정 필요 여부 판정.
 */
@Serializable
enum class RemeasureDecision(val label: String) {
    /**
     * Serialization uses the constant name, not the display label.
     */
    REQUIRED("필요"),
    NOT_REQUIRED("불필요"),
}
