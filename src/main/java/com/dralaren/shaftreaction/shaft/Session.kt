/*
 * Holds one test session as a single serializable value: its identity, bearing and instrument ids,
 * condition snapshot, samples, per-phase display limits and slope lines, corrections, analysis
 * text and bar readings.
 */
package com.dralaren.shaftreaction.shaft

import kotlinx.serialization.Serializable

@Serializable
data class Session(
    val id: String,
    val testKey: Int,
    val round: String,
    val savedAt: Long,
    val endedAt: String,
    val bearingName: String,
    val gaugeId: String,
    val pressureId: String,
    val area: Double,
    val condition: BearingSnapshot,
    val records: List<Sample>,
    val displayEndPressureBar: Double?,
    val displayEndSteps: PhasePair<Int?>,
    val slopes: PhasePair<SlopeLine?>,
    val corrections: List<CorrectionEvent>,
    val analysisResult: AnalysisResultText,
    val barReadings: List<List<String>>,
    // Optional with a default, so data without this field still decodes.
    val displacementOffset: Double = 0.0
) {
    /**
     * Worked out from the id prefix on each read; it has no backing field, so
     * kotlinx.serialization leaves it out of the encoded form.
     */
    val isSaveSnapshot: Boolean get() = id.startsWith("SAVE-")
}
