/*
 * Serializable record of a bearing's gauge and pressure ids, area and condition.
 */
package com.dralaren.shaftreaction.shaft

import kotlinx.serialization.Serializable

/**
 * An omitted displacementOffset decodes as 0.0.
 */
@Serializable
data class DeviceSnapshot(
  val bearingName: String,
  val gaugeId: String,
  val pressureId: String,
  val area: Double,
  val condition: BearingSnapshot,
  val displacementOffset: Double = 0.0
)
