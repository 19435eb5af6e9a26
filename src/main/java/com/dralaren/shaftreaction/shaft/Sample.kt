package com.dralaren.shaftreaction.shaft

import kotlinx.serialization.Serializable

/**
 * One time-stamped data point.
 *
 * [bearingName], [pressureId] and [gaugeId] attribute the sample to a driver and its channels.
 * They default to null when not recorded.
 */
@Serializable
data class Sample(
    val pressure: Double,
    val displacement: Double,
    val rawDisplacement: Double,
    val phase: Phase,
    val segment: Int,
    val time: Long,
    val bearingName: String? = null,
    val pressureId: String? = null,
    val gaugeId: String? = null,
    val displacementOffset: Double = 0.0,
)
