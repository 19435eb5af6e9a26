/*
 * Holds one decoded length reading in millimetres with its timestamp.
 */
package com.dralaren.shaftreaction.bluetooth

data class Measurement(
    val millimeters: Double,
    val timestamp: Long
)
