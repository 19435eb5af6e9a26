/*
 * Holds one value per lifting and lowering phase, read or replaced by phase.
 */
package com.dralaren.shaftreaction.shaft

import kotlinx.serialization.Serializable

/**
 * 인양·하강 순서쌍.
 */
@Serializable
data class PhasePair<T>(val lifting: T, val lowering: T) {
    operator fun get(phase: Phase): T = if (phase == Phase.LIFTING) lifting else lowering
    /**
     * Returns a new pair and leaves this one unchanged.
     */
    fun with(phase: Phase, value: T): PhasePair<T> = if (phase == Phase.LIFTING) copy(lifting = value) else copy(lowering = value)
}
