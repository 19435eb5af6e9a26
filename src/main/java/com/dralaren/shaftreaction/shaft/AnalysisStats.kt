/*
 * Accumulates running sums and extremes of pressure and displacement pairs, without storing the
 * points, including the sums from which a least-squares slope can be computed.
 */
package com.dralaren.shaftreaction.shaft

import kotlin.math.max
import kotlin.math.min

/**
 * The defaults are the empty state: zero sums, and infinite extremes that the first add replaces.
 */
data class AnalysisStats(
    val count: Int = 0,
    val sumPressure: Double = 0.0,
    val sumDisplacement: Double = 0.0,
    val sumPressureSquared: Double = 0.0,
    val sumProduct: Double = 0.0,
    val minPressure: Double = Double.POSITIVE_INFINITY,
    val maxPressure: Double = Double.NEGATIVE_INFINITY,
    val minDisplacement: Double = Double.POSITIVE_INFINITY,
    val maxDisplacement: Double = Double.NEGATIVE_INFINITY,
) {
    fun add(pressure: Double, displacement: Double): AnalysisStats {
        // Returns a new instance, so earlier values stay unchanged. For example, add(2.0, 5.0) on
        // empty stats gives count 1, sumProduct 10.0, and a pressure min and max of 2.0.
        return copy(
            count = count + 1,
            sumPressure = sumPressure + pressure,
            sumDisplacement = sumDisplacement + displacement,
            sumPressureSquared = sumPressureSquared + pressure * pressure,
            sumProduct = sumProduct + pressure * displacement,
            minPressure = min(minPressure, pressure),
            maxPressure = max(maxPressure, pressure),
            minDisplacement = min(minDisplacement, displacement),
            maxDisplacement = max(maxDisplacement, displacement),
        )
    }
}
