/*
 * Builds a saved, analysed Session for the PDF tests, along with the bearing condition it uses.
 */
package com.dralaren.shaftreaction.ui.pdf

import com.dralaren.shaftreaction.shaft.AnalysisResultText
import com.dralaren.shaftreaction.shaft.BearingSnapshot
import com.dralaren.shaftreaction.shaft.CorrectionEvent
import com.dralaren.shaftreaction.shaft.Phase
import com.dralaren.shaftreaction.shaft.PhasePair
import com.dralaren.shaftreaction.shaft.ReactionMode
import com.dralaren.shaftreaction.shaft.Sample
import com.dralaren.shaftreaction.shaft.Session

/** A saved, analysed session of one bearing as the measure screen stores it: 10 lifting and 10 lowering readings. */
internal fun savedSession(bearing: BearingSnapshot, savedAt: Long, testKey: Int = 1, final: Boolean = true): Session {
    // Lifting climbs from 0 to 180 bar in 20 bar steps, one reading per second, starting 60 s
    // before the save. The two displacement values of each reading differ by 0.0005.
    val lifting = (0 until 10).map { Sample(it * 20.0, it * 0.01 + 0.0005, it * 0.01, Phase.LIFTING, 0, savedAt - 60_000 + it * 1000L) }
    // Lowering falls from 190 to 10 bar, starting 50 s before the save. It therefore follows the
    // last lifting reading at -51 s without overlapping it.
    val lowering = (0 until 10).map { Sample(190.0 - it * 20.0, 0.09 - it * 0.008, 0.0895 - it * 0.008, Phase.LOWERING, 0, savedAt - 50_000 + it * 1000L) }
    // No fitted slopes are stored. final selects the stored verdict, OK or 분석 대기, and is passed on
    // as the result's final flag.
    return Session(
        id = "SAVE-$savedAt", testKey = testKey, round = "1차", savedAt = savedAt, endedAt = "10:20",
        bearingName = bearing.position, gaugeId = "AA:BB:CC:DD:EE:01", pressureId = "AA:BB:CC:DD:EE:00", area = 153.9,
        condition = bearing, records = lifting + lowering, displayEndPressureBar = 160.0, displayEndSteps = PhasePair(9, 9),
        slopes = PhasePair(null, null), corrections = listOf(CorrectionEvent("10:19", "홍길동", "Lifting", "기울기 2.0 → 2.1")),
        analysisResult = AnalysisResultText("21.50 tf", "98.0%", if (final) "OK" else "분석 대기", final),
        barReadings = listOf(listOf("20", "0.0100", "20", "0.0050")),
    )
}

/**
 * A percent-mode bearing with a 215 kN target; every other field keeps its default.
 */
internal val testBearing = BearingSnapshot(1, "M/E(FWD)", ReactionMode.PERCENT, targetKn = 215.0)
