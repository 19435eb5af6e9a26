/*
 * Holds one bearing's editable settings as Compose state and converts them to and from the
 * immutable BearingSnapshot. Edits recompose the UI, while snapshots carry plain values elsewhere.
 * snapshot() and from() pass the same fields in the same order, so adding a field means updating
 * both.
 */
package com.dralaren.shaftreaction.ui.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.dralaren.shaftreaction.shaft.BearingSnapshot
import com.dralaren.shaftreaction.shaft.ReactionMode

/**
 * 베어링 하나의 설정값. id와 반응력 기준(reactionMode)은 고정이다.
 *
 * 나머지 프로퍼티는 Compose 상태로 둬, 값이 바뀌면 화면이 즉시 갱신된다.
 */
class Bearing(
    val id: Long,
    position: String,
    val reactionMode: ReactionMode,
    gaugeId: String = "",
    targetKn: Double? = null,
    tolerance: Int = 5,
    minReactionKn: Double? = null,
    maxReactionKn: Double? = null,
    factor: Double? = null,
) {
    var position by mutableStateOf(position)
    var gaugeId by mutableStateOf(gaugeId)
    var targetKn by mutableStateOf(targetKn)
    /**
     * Uses the primitive int state holder, so the tolerance is not boxed; it defaults to 5.
     */
    var tolerance by mutableIntStateOf(tolerance)
    var minReactionKn by mutableStateOf(minReactionKn)
    var maxReactionKn by mutableStateOf(maxReactionKn)
    var factor by mutableStateOf(factor)

    /**
     * True only for ABSOLUTE mode; since reactionMode is a val, this never changes for a given
     * instance.
     */
    val isAbsolute: Boolean get() = reactionMode == ReactionMode.ABSOLUTE

    /**
     * Reads every state property when called, so the snapshot reflects current edits and later
     * edits to this Bearing don't reach it.
     */
    fun snapshot(): BearingSnapshot = BearingSnapshot(
        id, position, reactionMode, gaugeId, targetKn, tolerance, minReactionKn, maxReactionKn,
        factor = factor,
    )

    companion object {
        fun from(s: BearingSnapshot) = Bearing(
            s.id, s.position, s.reactionMode, s.gaugeId, s.targetKn, s.tolerance, s.minReactionKn, s.maxReactionKn, s.factor,
        )
    }
}
