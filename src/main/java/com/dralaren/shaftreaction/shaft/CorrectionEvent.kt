/*
 * Holds one correction record as four strings, serializable with kotlinx.serialization.
 */
package com.dralaren.shaftreaction.shaft

import kotlinx.serialization.Serializable

@Serializable
data class CorrectionEvent(val time: String, val worker: String, val target: String, val change: String)
