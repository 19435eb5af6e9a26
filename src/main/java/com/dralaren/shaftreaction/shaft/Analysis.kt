/*
 * Turns pressure (bar) and displacement (mm) readings into bearing reaction checks. Fitted lifting
 * and lowering lines are averaged, and their zero-displacement pressure becomes a reaction in kN.
 * That reaction is judged either against a percent tolerance around a target or against an
 * absolute min–max range, with the mode chosen from the position text. Validation helpers return
 * an empty string when input is usable and a message otherwise. Evaluation, range and outcome
 * functions share the same mode switch, so a rule changed in one needs matching changes in the
 * others.
 */
package com.dralaren.shaftreaction.shaft

import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.log10
import kotlin.math.min
import kotlin.math.pow

/**
 * Divides kN values into tonne-force for every tf text produced here.
 */
const val KN_PER_TF: Double = 9.80665

/**
 * Multiplies pressure by area and 0.01, so 300 bar on an area of 50 gives 150. A negative or
 * non-finite pressure, or an area that is not positive and finite, yields NaN.
 */
fun reactionFromPressure(bar: Double, area: Double): Double {
    if (!bar.isFinite() || bar < 0 || !area.isFinite() || area <= 0) return Double.NaN
    return bar * area * 0.01
}

/**
 * Matches, case-insensitively, positions starting with ME or M/E (spaces allowed around the
 * slash), or FLY WHEEL, FLYWHEEL or FLY-WHEEL. The match must be followed by whitespace, an
 * opening parenthesis or the end, so a longer word such as MEX does not match.
 */
private val absoluteRangePosition = "^(?:M\\s*/?\\s*E|FLY[\\s-]*WHEEL)(?=\\s|\\(|$)".toRegex(RegexOption.IGNORE_CASE)

/**
 * The position is trimmed first, so " ME (aft)" selects ABSOLUTE, while any unmatched position
 * falls back to PERCENT.
 */
fun defaultReactionMode(position: String): ReactionMode =
    if (absoluteRangePosition.containsMatchIn(position.trim())) ReactionMode.ABSOLUTE else ReactionMode.PERCENT

/**
 * A null snapshot counts as percent mode, since the comparison is then false.
 */
fun BearingSnapshot?.usesAbsoluteRange(): Boolean =
    this?.reactionMode == ReactionMode.ABSOLUTE

/**
 * Returns empty when the target is not needed (absolute mode) or is a finite positive number.
 * Otherwise it returns a message, prefixed with the position when the item exists.
 */
fun targetReactionError(item: BearingSnapshot?): String {
    if (item.usesAbsoluteRange()) return ""
    val target = item?.targetKn
    return if (item != null && target != null && target.isFinite() && target > 0) {
        ""
    } else {
        "${item?.let { "${it.position}: " } ?: ""}목표 반력을 0보다 큰 톤수로 입력해 주세요."
    }
}

/**
 * Checked in both modes because the factor scales every reaction; a null item and a null, NaN,
 * infinite, zero or negative factor all give a message.
 */
fun factorError(item: BearingSnapshot?): String {
    val factor = item?.factor
    return if (item != null && factor != null && factor.isFinite() && factor > 0) {
        ""
    } else {
        "${item?.let { "${it.position}: " } ?: ""}Factor를 0보다 큰 숫자로 입력해 주세요."
    }
}

/**
 * Validates only absolute-mode items, so percent-mode and null items return empty. Checks run in
 * order (both limits present, both finite and non-negative, minimum not above maximum) and the
 * first failure is returned.
 */
fun bearingRangeError(item: BearingSnapshot?): String {
    if (!item.usesAbsoluteRange()) return ""
    val minimum = item?.minReactionKn
    val maximum = item?.maxReactionKn
    if (minimum == null || maximum == null) {
        return "${item?.position ?: ""} 판정을 위해 허용 반력 최소값과 최대값을 모두 입력해 주세요. " +
            "최소값 ≤ 최종 반력 ≤ 최대값이면 OK입니다."
    }
    if (!minimum.isFinite() || !maximum.isFinite() || minimum < 0 || maximum < 0) {
        return "반력은 0 이상의 숫자로 입력해 주세요."
    }
    if (minimum > maximum) return "최대값은 최소값 이상이어야 합니다."
    return ""
}

/**
 * Judges a reaction against the item's allowed band and returns a ratio, a verdict and a detail
 * line. For example, reaction 950 with target 1000 and tolerance 10 gives 95 percent and a band of
 * 900 to 1100, so OK.
 */
fun evaluateBearingReaction(reactionKn: Double, item: BearingSnapshot?): Evaluation {
    val target = item?.targetKn ?: Double.NaN
    // Computed before any check so the ratio still reaches pending results; it is null when the
    // target is missing, not positive, or the reaction is not finite.
    val percent = if (reactionKn.isFinite() && target.isFinite() && target > 0) reactionKn / target * 100 else null
    if (item == null || !reactionKn.isFinite()) {
        return Evaluation(percent, "판정 대기", "베어링별 Factor와 RAM AREA를 확인하세요.")
    }

    val minimumAllowed: Double
    val maximumAllowed: Double
    if (item.usesAbsoluteRange()) {
        val minimumKn = item.minReactionKn ?: Double.NaN
        val maximumKn = item.maxReactionKn ?: Double.NaN
        // A maximum below a non-negative minimum also covers a negative maximum, so one comparison
        // handles both.
        if (!minimumKn.isFinite() || !maximumKn.isFinite() || minimumKn < 0 || maximumKn < minimumKn) {
            return Evaluation(null, "판정 대기", "허용 반력 최소·최대값을 확인하세요.")
        }
        minimumAllowed = minimumKn
        maximumAllowed = maximumKn
    } else {
        val tolerancePercent = item.tolerance
        // A negative tolerance would invert the band, so it is held as pending along with an
        // unusable target.
        if (!target.isFinite() || target <= 0 || tolerancePercent < 0) {
            return Evaluation(percent, "판정 대기", "목표 반력은 0보다 커야 하며 허용오차가 필요합니다.")
        }
        val tolerance = tolerancePercent / 100.0
        maximumAllowed = target * (1 + tolerance)
        minimumAllowed = target * (1 - tolerance)
    }
    // Widens both limits by a relative slack (1.1e-7 for a maximum of 1100), so a reaction landing
    // exactly on a boundary still passes despite rounding.
    val epsilon = kotlin.math.max(1.0, kotlin.math.abs(maximumAllowed)) * 1e-10
    // Absolute mode reports no ratio, because no target is compared.
    val computedPercent = if (item.usesAbsoluteRange()) null else percent
    return if (reactionKn in (minimumAllowed - epsilon)..(maximumAllowed + epsilon)) {
        // OK and NG carry the same detail line with the limits in tf to two decimals; only the
        // verdict differs.
        Evaluation(
            computedPercent,
            "OK",
            "허용 반력 ${Fmt.fixed(minimumAllowed / KN_PER_TF, 2)}~${Fmt.fixed(maximumAllowed / KN_PER_TF, 2)} 톤(tf), 경계 포함"
        )
    } else {
        Evaluation(
            computedPercent,
            "NG",
            "허용 반력 ${Fmt.fixed(minimumAllowed / KN_PER_TF, 2)}~${Fmt.fixed(maximumAllowed / KN_PER_TF, 2)} 톤(tf), 경계 포함"
        )
    }
}

/**
 * Returns the allowed band in kN, or null when it cannot be formed. In absolute mode the non-null
 * assertions hold because an empty range error means both limits are present.
 */
fun reactionRange(item: BearingSnapshot?): Pair<Double, Double>? {
    if (item == null) return null
    if (item.usesAbsoluteRange()) {
        if (bearingRangeError(item).isNotEmpty()) return null
        return item.minReactionKn!! to item.maxReactionKn!!
    }
    val target = item.targetKn
    // The negated comparison also rejects a NaN target.
    if (target == null || !(target > 0)) return null
    return target * (1 - item.tolerance / 100.0) to target * (1 + item.tolerance / 100.0)
}

/**
 * Leaves zero readings, zero offsets and non-finite offsets untouched. Otherwise, raw 0.12345 with
 * offset 0.01 gives 0.13345 and with offset -0.2 gives 0.0; the trailing + 0.0 turns a negative
 * zero into positive zero.
 */
fun applyDisplacementOffset(raw: Double, offset: Double): Double {
    if (raw == 0.0 || offset == 0.0 || !offset.isFinite()) return raw
    // Rounded to four decimals and clamped at zero.
    return kotlin.math.max(0.0, Math.round((raw + offset) * 10000.0) / 10000.0) + 0.0
}

/**
 * Maps view coordinates back to data values: x 48 gives 0, x 480 gives 800, and y 300 gives (354 -
 * 300) / 5.4 / 100 = 0.1.
 */
fun legacyPlotToData(point: PlotPoint): PlotPoint =
    PlotPoint(
        x = (point.x - AnalysisAxes.LEFT) / AnalysisAxes.WIDTH * 800,
        y = (AnalysisAxes.BOTTOM - point.y) / 5.4 / 100
    )

/**
 * Fits displacement against pressure by least squares from running sums. Returns the segment from
 * the zero-displacement pressure up to the largest observed displacement, or null when no usable
 * rising line results.
 */
fun fitReceivedLine(stats: AnalysisStats, pressureMax: Double = 800.0): SlopeLine? {
    if (stats.count < 4) return null
    // Requires at least four samples and spans of 0.04 in displacement and 20 in pressure, so
    // short or flat runs give no line.
    if (stats.maxDisplacement - stats.minDisplacement < 0.04 || stats.maxPressure - stats.minPressure < 20) return null
    val meanPressure = stats.sumPressure / stats.count
    val meanDisplacement = stats.sumDisplacement / stats.count
    // Both terms are n times the variance and covariance, so their ratio is the slope without
    // dividing by n.
    val varianceTimesN = stats.sumPressureSquared - stats.count * meanPressure * meanPressure
    val covarianceTimesN = stats.sumProduct - stats.count * meanPressure * meanDisplacement
    if (varianceTimesN <= 0) return null

    val slope = covarianceTimesN / varianceTimesN
    // Flat or falling fits are rejected because only a clearly positive slope gives a meaningful
    // intercept.
    if (!slope.isFinite() || slope <= 0.00001) return null
    // x = p + (y - q) / slope, where p/q are the sample means.
    val x0 = meanPressure - meanDisplacement / slope
    if (!x0.isFinite() || x0 < 0 || x0 >= pressureMax) return null
    // Follows the line to the largest displacement, capped at pressureMax; with a maximum of 0.3
    // the example gives x1 500 and y1 0.3.
    val x1 = min(pressureMax, meanPressure + (stats.maxDisplacement - meanDisplacement) / slope)
    val y1 = meanDisplacement + slope * (x1 - meanPressure)
    // Discards a segment under 1 bar wide or ending below 0.04 mm.
    if (x1 <= x0 + 1 || y1 < 0.04) return null
    return SlopeLine(PlotPoint(x0, 0.0), PlotPoint(x1, y1))
}

/**
 * Averages the lifting and lowering fits into one line, takes the reaction from its start pressure
 * and builds display texts. If either fit is missing, a pending outcome with a NaN reaction is
 * returned.
 */
fun computeAnalysisOutcome(
    slopes: PhasePair<SlopeLine?>,
    condition: BearingSnapshot?,
    area: Double,
    finalApplied: Boolean
): AnalysisOutcome {
    val absoluteRange = condition.usesAbsoluteRange()
    val goalLabel = if (absoluteRange) "허용 반력 범위" else "목표 대비 비율"
    // Interpolates the pressure at which a line reaches the given displacement.
    fun barAt(line: SlopeLine, displacement: Double): Double =
        line.start.x + (line.end.x - line.start.x) * (displacement - line.start.y) / (line.end.y - line.start.y)

    val lifting = slopes.lifting
    val lowering = slopes.lowering
    if (lifting == null || lowering == null) {
        return AnalysisOutcome(null, Double.NaN, "—", "—", "분석 대기", null, goalLabel)
    }
    // Start pressures of 200 and 240 bar average to 220.
    val x0 = (lifting.start.x + lowering.start.x) / 2
    // The lower end displacement is one both lines reach, so both pressures are read at a shared
    // height.
    val commonMax = min(lifting.end.y, lowering.end.y)
    val x1 = (barAt(lifting, commonMax) + barAt(lowering, commonMax)) / 2
    val averageLine = SlopeLine(PlotPoint(x0, 0.0), PlotPoint(x1, commonMax))

    // An invalid factor yields a NaN reaction instead of aborting the outcome.
    val factor = if (condition != null && factorError(condition).isEmpty()) condition.factor ?: Double.NaN else Double.NaN
    // A NaN factor, pressure or area propagates to a NaN reaction, which evaluation reports as
    // pending.
    val reactionKn = factor * reactionFromPressure(x0, area)
    val evaluation = evaluateBearingReaction(reactionKn, condition)
    val potentialRange = if (absoluteRange) reactionRange(condition) else null
    val potentialRangeText = potentialRange?.let { (minimum, maximum) ->
        "${Fmt.fixed(minimum / KN_PER_TF, 2)}~${Fmt.fixed(maximum / KN_PER_TF, 2)}"
    }
    // Absolute mode shows the allowed range in tf and percent mode shows the ratio; either becomes
    // a dash when missing.
    val comparisonText = if (absoluteRange) {
        potentialRangeText?.let { "$it tf" } ?: "—"
    } else {
        evaluation.ratio?.let { "${Fmt.fixed(it, 2)}%" } ?: "—"
    }
    // Pending verdicts pass through unchanged; OK and NG gain a provisional prefix until
    // finalApplied is true.
    val verdict = if (evaluation.verdict == "판정 대기") evaluation.verdict else (if (finalApplied) "" else "잠정 ") + evaluation.verdict
    return AnalysisOutcome(
        meanLine = averageLine,
        reactionKn = reactionKn,
        reactionText = if (reactionKn.isFinite()) "${Fmt.fixed(reactionKn / KN_PER_TF, 2)} tf" else "—",
        ratioText = comparisonText,
        verdictText = verdict,
        passed = when (evaluation.verdict) {
            "OK" -> true
            "NG" -> false
            else -> null
        },
        criterionLabel = goalLabel
    )
}

/**
 * -60 or above is the good class, -75 through -61 the middle warning class, and lower values the
 * bad class. A missing reading gets a warning class with value 3.
 */
fun classifyRssi(rssi: Int?): SignalClass = when {
    rssi == null -> SignalClass("감도 확인 필요", Tone.WARN, 3)
    rssi >= -60 -> SignalClass("양호", Tone.GOOD, 0)
    rssi >= -75 -> SignalClass("사용 가능", Tone.WARN, 1)
    else -> SignalClass("환경 개선 검토", Tone.BAD, 2)
}

/** Returns axis-label values stepped by 1, 2, 2.5, 5 or 10 times a power of ten. */
fun zoomAxisValues(min: Double, max: Double, intervals: Int): List<Double> {
    // Values 0 to 0.6 with 4 intervals give a raw step of 0.15, magnitude 0.1 and step 0.2,
    // producing 0, 0.2, 0.4 and 0.6.
    val rawStep = (max - min) / intervals
    // Also catches NaN and an empty or reversed range, which return no labels.
    if (!(rawStep > 0)) return emptyList()
    val magnitude = 10.0.pow(floor(log10(rawStep)))
    val step = listOf(1.0, 2.0, 2.5, 5.0, 10.0)
        .map { it * magnitude }
        .first { it >= rawStep }
    return buildList {
        // Starts at the first step multiple not below min; the 1e-8 slack keeps a min that already
        // is a multiple despite rounding.
        var value = ceil((min - 1e-8) / step) * step
        while (value <= max + 1e-8) {
            // Rounding to six decimals removes accumulated addition error such as
            // 0.6000000000000001.
            add(Math.round(value * 1E06) / 1E06)
            value += step
        }
    }
}

/**
 * Reports whether the pressure reached the target between two samples in the given phase.
 */
fun crossedBarTarget(
    target: Double?,
    previous: Sample?,
    current: Sample,
    phase: Phase
): Boolean {
    if (target == null || !target.isFinite()) return false
    // An exact hit counts regardless of phase or previous sample.
    if (abs(current.pressure - target) < 1e-8) return true
    // A crossing needs a previous sample from the same phase, so a phase change never counts.
    if (previous == null || previous.phase != phase) return false
    // Lifting needs pressure rising from below the target to at or above it, for example 295 then
    // 302 against 300. Every other phase needs the mirror-image falling crossing.
    return when (phase) {
        Phase.LIFTING ->
            current.pressure > previous.pressure && previous.pressure < target && current.pressure >= target

        else ->
            current.pressure < previous.pressure && previous.pressure > target && current.pressure <= target
    }
}
