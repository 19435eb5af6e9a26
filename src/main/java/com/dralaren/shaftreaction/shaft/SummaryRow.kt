package com.dralaren.shaftreaction.shaft

/** 전체 요약 행 — 베어링 항목, 세션, 반력(kN), 비율과 판정. */
data class SummaryRow(
    val item: BearingSnapshot,
    val session: Session?,
    val reactionKn: Double?,
    val ratio: Double?,
    val verdict: String
)
