package com.dralaren.shaftreaction.shaft

import kotlinx.serialization.Serializable

/**
 * 반력 표시 방식: 백분율 또는 절대값.
 */
@Serializable
enum class ReactionMode {
    /**
     * Serialized by constant name, so renaming a constant changes stored values.
     */
    PERCENT,
    ABSOLUTE,
}
