/*
 * Checks shaft sag readings against a band around preferred values and prepares curves for
 * plotting. calculate parses the preferred texts and derives maximum and minimum as preferred plus
 * and minus HALF_RANGE. It then turns every series into a curve by subtracting it point by point
 * from pianoWire. Exhaust and man readings are checked for lying inside the band and for the step
 * between neighbouring curve points, and the checks, curves, axis limits and a status line are
 * returned in a Result. Result and limitText turn those nullable checks into verdicts, where a
 * missing reading gives null rather than false.
 */
package com.dralaren.shaftreaction.shaft

import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min

object Sag {
    /**
     * Seven exhaust plus seven man readings, matching pianoWire's seven points; complete and the
     * status line compare the finite reading count against this.
     */
    const val MEASUREMENT_COUNT = 14
    const val HALF_RANGE = 0.1

    /**
     * curve subtracts each series from these values by index, so every series needs at least seven
     * entries; at index 3 a preferred -0.13 gives -0.33 - (-0.13) = -0.20.
     */
    val pianoWire = listOf(0.0, -0.19, -0.30, -0.33, -0.30, -0.19, 0.0)

    val preferredDefaults = listOf("0.00", "-0.07", "-0.12", "-0.13", "-0.12", "-0.07", "0.00")

    val exhaustDefaults = listOf("0.00", "-0.10", "-0.13", "-0.17", "-0.14", "-0.09", "0.00")

    val manDefaults = listOf("0.00", "-0.14", "-0.17", "-0.18", "-0.15", "-0.12", "0.00")

    data class Result(
        val valid: Boolean,
        val status: String,
        val maximum: List<Double> = emptyList(),
        val minimum: List<Double> = emptyList(),
        val maximumCurve: List<Double> = emptyList(),
        val nominalCurve: List<Double> = emptyList(),
        val minimumCurve: List<Double> = emptyList(),
        val exhaustCurve: List<Double> = emptyList(),
        val manCurve: List<Double> = emptyList(),
        val deviationExhaust: List<Boolean?> = emptyList(),
        val deviationMan: List<Boolean?> = emptyList(),
        val verticalExhaust: List<Boolean?> = emptyList(),
        val verticalMan: List<Boolean?> = emptyList(),
        val axisMax: Double = 0.1,
        val axisMin: Double = -0.32,
        val enteredCount: Int = 0
    ) {
        val complete: Boolean get() = valid && enteredCount == MEASUREMENT_COUNT
        // Requires complete, so a blank or unparsable reading prevents OK even when every entered
        // value passes.
        val allOk: Boolean
            get() = complete && (deviationExhaust + deviationMan + verticalExhaust + verticalMan).all { it == true }
        val exhaustOk: Boolean get() = (deviationExhaust + verticalExhaust).ok()
        val manOk: Boolean get() = (deviationMan + verticalMan).ok()

        companion object {
            // Empty checks, or any null from an unreadable reading, give null (undecided);
            // otherwise the result is true only if every check is true.
            fun verdict(checks: List<Boolean?>): Boolean? = when {
                checks.isEmpty() -> null
                checks.any { it == null } -> null
                else -> checks.all { it == true }
            }

            private fun List<Boolean?>.ok(): Boolean = verdict(this) == true
        }
    }

    private fun parse(text: String): Double = text.trim().toDoubleOrNull()?.takeIf { it.isFinite() } ?: Double.NaN

    fun derived(preferred: String, sign: Int): String {
        val value = parse(preferred)
        if (!value.isFinite()) return ""
        // Keeps the input's decimal places, clamped to 2..6: "-0.07" and "0" both give 2, and
        // "-0.125" gives 3.
        val precision = preferred.trim().substringAfter('.', "").length.coerceIn(2, 6)
        return Fmt.fixed(value + sign * HALF_RANGE, precision)
    }

    private fun range(maximum: List<Double>, minimum: List<Double>, values: List<Double>) =
        values.indices.map { i ->
            val value = values[i]
            // Blank or unparsable readings give null; the 1e-6 tolerance keeps a reading equal to
            // a rounded limit inside the band.
            if (!value.isFinite()) null else value <= maximum[i] + 1e-6 && value >= minimum[i] - 1e-6
        }

    // Neighbouring points of a curve may differ by at most the half range (with a small tolerance)
    private fun vertical(values: List<Double>) =
        (0 until values.lastIndex).map { i ->
            if (!values[i].isFinite() || !values[i + 1].isFinite()) null else abs(values[i + 1] - values[i]) <= 0.100001
        }

    fun measurementInvalid(text: String): Boolean = !parse(text).isFinite()

    fun limitText(checks: List<Boolean?>, valid: Boolean = true): String =
        when (if (valid) Result.verdict(checks) else null) {
            null -> "입력 필요"
            true -> "Inside limit"
            false -> "Outside limit"
        }

    fun calculate(preferredText: List<String>, exhaustText: List<String>, manText: List<String>): Result {
        val preferred = preferredText.map(::parse)
        // Limits are built through derived and parsed back, so they carry the rounding of the
        // preferred text's precision: "-0.07" becomes 0.03 and -0.17.
        val maximum = preferredText.map { parse(derived(it, 1)) }
        val minimum = preferredText.map { parse(derived(it, -1)) }
        // Stops before any curve is built when a preferred entry, or a limit derived from it, is
        // not a finite number.
        if ((preferred + maximum + minimum).any { !it.isFinite() }) {
            return Result(false, "Preferred SAG 입력값의 빈칸이나 잘못된 수치를 확인해 주세요.")
        }
        if (maximum.indices.any { maximum[it] < minimum[it] }) {
            return Result(false, "Maximum SAG는 같은 위치의 Minimum SAG보다 작을 수 없습니다.")
        }
        val exhaust = exhaustText.map(::parse)
        val man = manText.map(::parse)
        val maxCurve = curve(maximum)
        val nominalCurve = curve(preferred)
        val minCurve = curve(minimum)
        val exhaustCurve = curve(exhaust)
        val manCurve = curve(man)
        val bounds = (maxCurve + nominalCurve + minCurve + exhaustCurve + manCurve).filter(Double::isFinite)
        // Adds a 0.02 margin and rounds outward to hundredths, never narrower than 0.10 to -0.32:
        // a highest point of 0.145 gives ceil(16.5)/100 = 0.17, and a lowest of -0.335 gives
        // floor(-35.5)/100 = -0.36.
        val axisMax = max(0.10, ceil((bounds.max() + 0.02) * 100.0) / 100.0)
        val axisMin = min(-0.32, floor((bounds.min() - 0.02) * 100.0) / 100.0)
        // Counts only readings that parsed to finite numbers across both sides.
        val entered = (exhaust + man).count { it.isFinite() }
        // The status text builds a throwaway Result with the same checks just to read allOk before
        // the returned Result exists.
        return Result(
            valid = true,
            status = "측정값 $entered/${MEASUREMENT_COUNT}개 적용 · ${when {
                entered < MEASUREMENT_COUNT -> "빈 측정값 입력 필요"
                Result(true, "", maximum, minimum, maxCurve, nominalCurve, minCurve, exhaustCurve, manCurve,
                    range(maximum, minimum, exhaust), range(maximum, minimum, man), vertical(exhaustCurve),
                    vertical(manCurve), axisMax, axisMin, entered).allOk -> "전체 판정 OK"
                else -> "OUT 항목 확인 필요"
            }} · 베드플레이트 곡선 자동 갱신",
            maximum = maximum,
            minimum = minimum,
            maximumCurve = maxCurve,
            nominalCurve = nominalCurve,
            minimumCurve = minCurve,
            exhaustCurve = exhaustCurve,
            manCurve = manCurve,
            deviationExhaust = range(maximum, minimum, exhaust),
            deviationMan = range(maximum, minimum, man),
            verticalExhaust = vertical(exhaustCurve),
            verticalMan = vertical(manCurve),
            axisMax = axisMax,
            axisMin = axisMin,
            enteredCount = entered
        )
    }

    /**
     * The returned list always has pianoWire's length, and a NaN reading stays NaN in its curve
     * point.
     */
    private fun curve(values: List<Double>) = pianoWire.mapIndexed { index, wire -> wire - values[index] }
}
