package com.dralaren.shaftreaction.shaft

import kotlinx.serialization.Serializable

/**
 * 베어링 1개의 설정 스냅샷.
 *
 * @param id               베어링 ID
 * @param position         위치 값
 * @param reactionMode     반력 모드
 * @param gaugeId          게이지 ID
 * @param targetKn         타겟 반력 kN
 * @param tolerance        허용 오차
 * @param minReactionKn    MIN 반력 kN
 * @param maxReactionKn    MAX 반력 kN
 * @param displacementOffset 변위 오프셋
 * @param factor           환산 계수
 */
@Serializable
data class BearingSnapshot(
    val id: Long,
    val position: String,
    val reactionMode: ReactionMode,
    val gaugeId: String = "",
    val targetKn: Double? = null,
    val tolerance: Int = 5,
    val minReactionKn: Double? = null,
    val maxReactionKn: Double? = null,
    val displacementOffset: Double = 0.0,
    val factor: Double? = null,
)
