/*
 * An immutable, serializable pair of double x and y values.
 */
package com.dralaren.shaftreaction.shaft

import kotlinx.serialization.Serializable

@Serializable
data class PlotPoint(val x: Double, val y: Double)
