/*
 * Bundles the app's counters, active test, sessions, report snapshots, bearings, form inputs, sag
 * and crank reading lists and gauge offsets into one kotlinx.serialization data class, so the
 * whole state can be encoded and decoded as a unit.
 */
package com.dralaren.shaftreaction.ui.app

import com.dralaren.shaftreaction.shaft.BearingSnapshot
import com.dralaren.shaftreaction.shaft.PressureUnit
import com.dralaren.shaftreaction.shaft.Session
import com.dralaren.shaftreaction.shaft.TestRecord
import kotlinx.serialization.Serializable

/**
 * Only version and gaugeOffsets have defaults, so every other property must be present when
 * decoding.
 */
@Serializable
data class AppSnapshot(
    val version: Int = CURRENT_VERSION,
    val testSerial: Int,
    val sessionSerial: Int,
    val bearingSerial: Long,
    val measurementStartCount: Int,
    val activeTest: TestRecord,
    val sessions: List<Session>,
    val reportSnapshots: List<Session>,
    val bearings: List<BearingSnapshot>,
    val project: String,
    val worker: String,
    val shipType: ShipType,
    val ramType: RamType,
    val effectiveArea: String,
    val pressureUnit: PressureUnit,
    val barInterval: Int,
    val correctionWorker: String,
    val remembered: RememberedConnection?,
    val sagPreferred: List<String>,
    val sagExhaust: List<String>,
    val sagMan: List<String>,
    val crankReadings: Map<String, List<String>>,
    val crankMin: List<String>,
    val crankMax: List<String>,
    /** 게이지별 오프셋.
     *  이 필드가 없는 스냅샷은 빈 맵으로 역직렬화된다. */
    val gaugeOffsets: Map<String, Double> = emptyMap(),
) {
    /**
     * A snapshot decoded without a version field takes this value, so it reads as version 2.
     */
    companion object { const val CURRENT_VERSION = 2 }
}
