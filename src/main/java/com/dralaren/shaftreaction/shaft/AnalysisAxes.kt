/*
 * Maps pressure (bar) and displacement (mm) onto a fixed 432 by 324 view rectangle and back. When
 * swapped is true, displacement goes on the horizontal axis and pressure on the vertical.
 * Instances are immutable: expandedFor returns enlarged copies when a sample falls outside the
 * ranges, and initial builds the starting axes from a displacement offset. Pressure always starts
 * at zero, while displacement has its own minimum.
 */
package com.dralaren.shaftreaction.shaft

import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max

data class AnalysisAxes(
    val pressureMax: Double = 800.0,
    val displacementMin: Double = 0.0,
    val displacementMax: Double = 0.6,
    val swapped: Boolean = false
) {
    private val displacementRange: Double get() = displacementMax - displacementMin

    /**
     * With default axes, 400 bar and 0.3 mm map to x 48 + 0.5 * 432 = 264 and y 354 - 0.5 * 324 =
     * 192. View y grows downward, hence the subtraction from BOTTOM.
     */
    fun toView(bar: Double, mm: Double): PlotPoint {
        val pressureRatio = bar / pressureMax
        val displacementRatio = (mm - displacementMin) / displacementRange
        return if (swapped) {
            PlotPoint(
                x = LEFT + displacementRatio * WIDTH,
                y = BOTTOM - pressureRatio * HEIGHT
            )
        } else {
            PlotPoint(
                x = LEFT + pressureRatio * WIDTH,
                y = BOTTOM - displacementRatio * HEIGHT
            )
        }
    }

    /**
     * Inverse of toView for pressure, reading whichever view coordinate carries it.
     */
    fun pressureAt(x: Double, y: Double): Double =
        if (swapped) ((BOTTOM - y) / HEIGHT) * pressureMax
        else ((x - LEFT) / WIDTH) * pressureMax

    /**
     * Returns the data value under a view x: displacement when swapped, pressure otherwise.
     * verticalValue applies the matching rule to y.
     */
    fun horizontalValue(x: Double): Double =
        if (swapped) displacementMin + ((x - LEFT) / WIDTH) * displacementRange
        else ((x - LEFT) / WIDTH) * pressureMax

    fun verticalValue(y: Double): Double =
        if (swapped) ((BOTTOM - y) / HEIGHT) * pressureMax
        else displacementMin + ((BOTTOM - y) / HEIGHT) * displacementRange

    // One twelfth of the pressure axis.
    val minimumSlopeGapBar: Double get() = pressureMax * 0.08333333333333333

    /**
     * Grows ranges with a margin before rounding. 850 bar gives ceil(900 / 200) * 200 = 1000, 0.65
     * mm gives a maximum of 0.8, and -0.03 mm gives a minimum of -0.2.
     */
    fun expandedFor(bar: Double, mm: Double): AnalysisAxes {
        var next = this
        if (bar.isFinite() && bar > pressureMax) {
            next = next.copy(pressureMax = ceil((bar + 50) / 200) * 200)
        }
        val hundredthMillimeters = mm * 100
        if (hundredthMillimeters.isFinite() && mm > displacementMax) {
            val startHundredths = ceil((hundredthMillimeters + 5) / 20) * 20
            next = next.copy(displacementMax = startHundredths / 100)
        }
        if (hundredthMillimeters.isFinite() && mm < displacementMin) {
            val endHundredths = floor((hundredthMillimeters - 5) / 20) * 20
            next = next.copy(displacementMin = endHundredths / 100)
        }
        return next
    }

    companion object {
        /**
         * RIGHT equals LEFT plus WIDTH and BOTTOM equals TOP plus HEIGHT, so changing one requires
         * adjusting its partner.
         */
        const val LEFT: Double = 48.0
        const val TOP: Double = 30.0
        const val RIGHT: Double = 480.0
        const val BOTTOM: Double = 354.0
        const val WIDTH: Double = 432.0
        const val HEIGHT: Double = 324.0

        /**
         * Sets the displacement maximum to the offset plus 0.6 mm, rounded up to 0.1 mm and never
         * below 0.6. An offset of 0.25 gives 0.9, and a non-finite or negative offset gives 0.6.
         */
        fun initial(offsetMm: Double = 0.0, swapped: Boolean = false): AnalysisAxes {
            val offsetHundredths = if (offsetMm.isFinite()) offsetMm * 100 else 0.0
            val maxDisplacementHundredths = max(60.0, ceil((offsetHundredths + 60) / 10) * 10)
            return AnalysisAxes(
                pressureMax = 800.0,
                displacementMin = 0.0,
                displacementMax = maxDisplacementHundredths / 100,
                swapped = swapped
            )
        }
    }
}
