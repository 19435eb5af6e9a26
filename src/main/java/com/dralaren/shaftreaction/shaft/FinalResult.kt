package com.dralaren.shaftreaction.shaft

import kotlinx.serialization.Serializable

/**
 * 최종 판정 결과. 재측정 여부와 관련 사유·의견을 묶은 컨테이너.
 *
 * @property decision 재측정 여부
 * @property reason 사유
 * @property opinion 담당자 의견
 * @property worker 작업자
 * @property at 기록 시각 (epoch ms)
 */
@Serializable
data class FinalResult(
    val decision: RemeasureDecision,
    val reason: String,
    val opinion: String,
    val worker: String,
    val at: Long,
)
