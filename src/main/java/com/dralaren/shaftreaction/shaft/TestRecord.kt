/*
 * Serializable record of one test run: its setup fields, bearing snapshots and optional final
 * result.
 */
package com.dralaren.shaftreaction.shaft

import kotlinx.serialization.Serializable

/**
 * final defaults to null, so construction may omit it.
 */
@Serializable
data class TestRecord(
    val key: Int,
    val id: String,
    val idAuto: Boolean,       // 자동 생성된 ID면 true
    val project: String,
    val worker: String,
    val round: String,
    val measurementCount: Int,
    val startedAt: Long,
    val bearings: List<BearingSnapshot>,
    val final: FinalResult? = null,
)
