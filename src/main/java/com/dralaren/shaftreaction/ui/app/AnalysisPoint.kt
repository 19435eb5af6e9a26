/*
 * Immutable value holding one sample's pressure, displacement, step, time and segment.
 */
package com.dralaren.shaftreaction.ui.app

data class AnalysisPoint(
    val pressure: Double,
    val displacement: Double,
    val step: Int,
    val time: Long,
    val segment: Int,
)
