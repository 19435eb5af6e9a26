/*
 * Holds one analysis result: an optional mean line, reaction in kN, display texts and a nullable
 * pass flag.
 */
package com.dralaren.shaftreaction.shaft

data class AnalysisOutcome(
    val meanLine: SlopeLine?,
    val reactionKn: Double,
    val reactionText: String,
    val ratioText: String,
    val verdictText: String,
    val passed: Boolean?,
    val criterionLabel: String,
)
