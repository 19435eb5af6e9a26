package com.dralaren.shaftreaction.shaft

import kotlinx.serialization.Serializable

/**
 * 실시간 계측의 작동 단계. [PhaseDetector] 가 결정한다.
 *
 * 1회 측정 안에서 `LIFTING` → `LOWERING` 으로 한 번만 전이된다 (되돌아가지 않음).
 */
@Serializable
enum class Phase(val label: String, val koLabel: String) {
    /** 가압 — 피크 압력을 갱신하며 대기. */
    LIFTING("Lifting", "Lifting · 가압"),

    /** 감압. */
    LOWERING("Lowering", "Lowering · 감압"),
}
