/*
 * Carries the reaction, ratio and verdict strings plus a finalApplied flag, serializable through
 * kotlinx.serialization.
 */
package com.dralaren.shaftreaction.shaft

import kotlinx.serialization.Serializable

@Serializable
data class AnalysisResultText(
    val reaction: String,
    val ratio: String,
    val verdict: String,
    val finalApplied: Boolean,
)
