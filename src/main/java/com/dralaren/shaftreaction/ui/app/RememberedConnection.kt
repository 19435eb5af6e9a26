package com.dralaren.shaftreaction.ui.app

import kotlinx.serialization.Serializable

/** 마지막 연결 구성.
 *  disconnectedIds = 스캔·접속에서 뺀 장치 id. */
@Serializable
data class RememberedConnection(
    val version: Int = 1,
    val pressureId: String,
    val bearings: List<RememberedBearing>,
    val disconnectedIds: List<String> = emptyList(),
)
