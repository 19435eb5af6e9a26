/*
 * Maintains the observable pressure-reading table: rows at regular pressure steps, each holding a
 * lifting (L) and a lowering (D) displacement reading. Incoming samples go through capture, which
 * grows the default grid up to the highest pressure seen and fills every empty cell whose target
 * pressure the sample crossed since the previous sample. Manual edits are remembered by phase and
 * pressure, so rebuildDefaults, run after an interval change or reset, can restore them before
 * replaying recorded samples into the still-empty default rows. Deleted default pressures stay
 * suppressed until the interval changes or captures are reset.
 */
package com.dralaren.shaftreaction.ui.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.dralaren.shaftreaction.shaft.Fmt
import com.dralaren.shaftreaction.shaft.Phase
import com.dralaren.shaftreaction.shaft.PressureUnit
import com.dralaren.shaftreaction.shaft.Sample
import com.dralaren.shaftreaction.shaft.crossedBarTarget
import kotlin.comparisons.compareBy
import kotlin.comparisons.nullsLast
import kotlin.comparisons.naturalOrder
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.max

class BarReadingTable {
    val rows = mutableStateListOf<BarRow>()
    var interval by mutableIntStateOf(10)
    /**
     * Uid and phase of the most recently auto-captured cell; cleared when that cell is edited or
     * deleted, or when the table is rebuilt.
     */
    var recent by mutableStateOf<Pair<Long, Phase>?>(null)
    /**
     * Uid of a row the UI should scroll to, set after an automatic capture or a manual add.
     */
    var scrollRequest by mutableStateOf<Long?>(null)

    /**
     * Sample the last capture compared against; set to null after adding a row or editing a
     * pressure, so the next capture has no previous sample.
     */
    var previousCaptureSample: Sample? = null

    // Default pressures the user deleted; they are not regenerated for the current interval.
    private val deletedDefaults = LinkedHashSet<Double>()

    // Manually entered values keyed by phase and pressure, restored when defaults are rebuilt.
    private val manualValues = LinkedHashMap<String, String>()
    /**
     * Highest pressure passed to ensureDefaults, which sets how far the default grid extends; only
     * resetCaptures sets it back to zero.
     */
    private var highWater = 0.0
    private var uidSerial = 0L

    /**
     * Key is the phase name plus the row's pressure for that phase, e.g. LIFTING:10.0, so a manual
     * value follows the pressure rather than the row.
     */
    private fun manualKey(phase: Phase, bar: Double?) = "${phase.name}:$bar"

    private fun newRow(bar: Double, default: Boolean) = BarRow(
        uid = ++uidSerial,
        bar = bar,
        userAdded = !default,
        defaultBar = if (default) bar else null,
    )

    /**
     * Grid end is at least four intervals, otherwise highWater rounded up to a multiple: interval
     * 10 with highWater 37 gives max(40, 40) = 40, and highWater 55 gives 60.
     */
    private fun limit() = max(interval * 4.0, ceil(highWater / interval) * interval)

    fun sort() {
        // Stable sort by lifting pressure, with rows lacking one placed last.
        val sorted = rows.sortedWith(compareBy(nullsLast(naturalOrder<Double>())) { it.lBar })
        // The observable list is rewritten only when the order actually changes, sparing observers
        // needless updates.
        if (sorted != rows.toList()) {
            rows.clear()
            rows.addAll(sorted)
        }
    }

    fun ensureDefaults(maximum: Double) {
        highWater = max(highWater, maximum)
        val lim = limit()
        var changed = false
        var bar = 0.0
        // Walks 0, interval, 2×interval and so on, up to the limit inclusive.
        while (bar <= lim) {
            if (!deletedDefaults.contains(bar)) {
                // A row matches only if both its pressures equal the step exactly; a user-added
                // row found here is adopted by setting defaultBar and keeps userAdded true.
                val exists = rows.firstOrNull { it.lBar == bar && it.dBar == bar }
                if (exists != null) {
                    if (exists.defaultBar == null) exists.defaultBar = bar
                } else {
                    rows.add(newRow(bar, true))
                    changed = true
                }
            }
            bar += interval
        }
        if (changed) sort()
    }

    fun rebuildDefaults(records: List<Sample>) {
        val lim = limit()
        rows.filter { it.isDefault }.forEach { r ->
            val defaultBar = r.defaultBar!!
            // Off-grid means beyond the limit or not a multiple of the interval; after changing
            // the interval from 10 to 25, the row at 10 gives 10 % 25 = 10 and is off.
            val off = !(defaultBar <= lim && defaultBar % interval == 0.0)
            when {
                !off -> Unit
                // Adopted user rows survive and only lose default status; pure default rows are
                // removed.
                r.userAdded -> r.defaultBar = null
                else -> rows.remove(r)
            }
        }
        ensureDefaults(highWater)
        // Each default row drops its captures and reverts to its remembered manual value for that
        // phase, or to empty, before the replay.
        rows.filter { it.isDefault }.forEach { r ->
            Phase.entries.forEach { phase ->
                val manual = manualValues[manualKey(phase, r.bar(phase))]
                r.setValue(phase, manual ?: "")
                r.setManual(phase, manual != null)
                r.setCapture(phase, null)
            }
        }
        recent = null
        // Replay the recorded samples into the empty default rows.
        var previous: Sample? = null
        for (sample in records) {
            for (r in rows.filter { it.isDefault }) {
                // Only a previous sample from the same segment is passed on; after a segment
                // change the check gets null.
                val sameSegment = if (previous != null && previous.segment == sample.segment) previous else null
                // Cells already filled, manually or by an earlier sample, are kept.
                if (r.value(sample.phase).isNotEmpty()) continue
                if (!crossedBarTarget(r.bar(sample.phase), sameSegment, sample, sample.phase)) continue
                r.setValue(sample.phase, Fmt.fixed(sample.displacement, 4))
                r.setCapture(sample.phase, BarCapture(sample.pressure, sample.displacement, sample.time))
            }
            previous = sample
        }
        sort()
    }

    fun resetCaptures(records: List<Sample>) {
        // Forgetting all remembered state shrinks the grid back to four intervals and brings
        // deleted defaults back.
        highWater = 0.0
        deletedDefaults.clear()
        manualValues.clear()
        rebuildDefaults(records)
        // Afterwards every cell of every row, user-added ones included, is empty.
        rows.forEach { r -> Phase.entries.forEach { r.clearValue(it) } }
        recent = null
    }

    fun changeInterval(value: Int, records: List<Sample>) {
        interval = value
        // Deletions apply only to the interval they were made under.
        deletedDefaults.clear()
        rebuildDefaults(records)
    }

    fun capture(sample: Sample, unit: PressureUnit): String? {
        ensureDefaults(sample.pressure)
        var captured: BarRow? = null
        var capturedBar: Double? = null
        // One sample can fill several rows if it crosses several targets; captured ends up as the
        // last of them in table order, and the message and scroll use that row.
        rows.forEach { r ->
            val bar = r.bar(sample.phase)
            if (r.value(sample.phase).isNotEmpty()) return@forEach
            if (!crossedBarTarget(bar, previousCaptureSample, sample, sample.phase)) return@forEach
            r.setValue(sample.phase, Fmt.fixed(sample.displacement, 4))
            r.setCapture(sample.phase, BarCapture(sample.pressure, sample.displacement, sample.time))
            captured = r
            capturedBar = bar
        }
        previousCaptureSample = sample
        // With no crossing the result is null, but previousCaptureSample has still advanced.
        val row = captured ?: return null
        recent = row.uid to sample.phase
        scrollRequest = row.uid
        val phaseLabel = if (sample.phase == Phase.LIFTING) "Lifting · L값" else "Lowering · D값"
        return buildString {
            append(phaseLabel).append(' ').append(unit.text(capturedBar!!))
            append(" 행 자동 기록 · 실제 수신 ").append(unit.text(sample.pressure))
            append(" / ").append(Fmt.fixed(sample.displacement, 4)).append(" mm")
        }
    }

    fun add(text: String, unit: PressureUnit): Pair<Boolean, String> {
        val value = text.trim().toDoubleOrNull()
        val bar = if (value == null) null else unit.toBar(value)
        // Rejects blank, non-numeric, non-finite or negative input, checked after unit conversion.
        if (text.isBlank() || bar == null || !bar.isFinite() || bar < 0) {
            return false to "추가할 압력을 0 이상으로 입력하세요."
        }
        // The duplicate check compares only lifting pressures, within 1e-8 bar.
        if (rows.any { r -> val lBar = r.lBar; lBar != null && abs(lBar - bar) < 1e-8 }) {
            return false to "이미 있는 압력입니다. 다른 압력을 입력하세요."
        }
        val row = newRow(bar, false)
        rows.add(row)
        sort()
        previousCaptureSample = null
        scrollRequest = row.uid
        return true to "${unit.text(bar)} 행 추가 · 다음 압력 통과부터 기록합니다."
    }

    fun delete(row: BarRow): String {
        // Manual values at this row's pressures are forgotten, so a rebuild does not restore them
        // onto a regenerated row.
        Phase.entries.forEach { manualValues.remove(manualKey(it, row.bar(it))) }
        val wasDefault = row.isDefault
        // Recording the default pressure keeps ensureDefaults from recreating it for this
        // interval.
        if (wasDefault) deletedDefaults.add(row.defaultBar!!)
        rows.remove(row)
        if (recent?.first == row.uid) recent = null
        return if (wasDefault) {
            "기본 행을 삭제했습니다. 이 간격에서는 다시 생성되지 않으며, 원시 수신 기록은 유지됩니다."
        } else {
            "추가 행을 삭제했습니다. 원시 수신 기록은 유지됩니다."
        }
    }

    fun editValue(row: BarRow, phase: Phase, text: String): String {
        val key = manualKey(phase, row.bar(phase))
        // Only finite numeric text is remembered as manual; other non-empty text is still shown
        // and makes capture skip the cell.
        val value = if (text.isNotEmpty()) text.toDoubleOrNull() else null
        val manual = value != null && value.isFinite()
        if (manual) manualValues[key] = text else manualValues.remove(key)
        row.setValue(phase, text)
        row.setManual(phase, manual)
        row.setCapture(phase, null)
        if (recent == (row.uid to phase)) recent = null
        val side = if (phase == Phase.LIFTING) "L" else "D"
        return "$side${if (manual) "값 수동 수정 · 원시 수신 기록은 유지됩니다." else "값 삭제 · 다음 압력 통과 시 자동 기록됩니다."}"
    }

    fun editPressure(row: BarRow, phase: Phase, text: String, unit: PressureUnit) {
        // The key depends on the pressure, so the manual value stored under the old pressure is
        // dropped.
        manualValues.remove(manualKey(phase, row.bar(phase)))
        val value = text.trim().toDoubleOrNull()
        // Blank or unparsable text leaves the phase without a pressure; negative input is clamped
        // to 0 before conversion.
        val bar = if (text.isBlank() || value == null) null else unit.toBar(max(0.0, value))
        if (phase == Phase.LIFTING) row.lBar = bar else row.dBar = bar
        row.clearValue(phase)
        if (recent == (row.uid to phase)) recent = null
        previousCaptureSample = null
    }

    /**
     * Lists as (phase, bar, value) only the cells flagged manual that have a pressure and a finite
     * numeric value.
     */
    fun manualPoints(): List<Triple<Phase, Double, Double>> =
        rows.flatMap { r ->
            Phase.entries.mapNotNull { phase ->
                val manual = if (phase == Phase.LIFTING) r.lManual else r.dManual
                val bar = r.bar(phase)
                val value = r.value(phase).trim().toDoubleOrNull()
                if (manual && bar != null && value != null && value.isFinite()) Triple(phase, bar, value) else null
            }
        }

    /**
     * Produces four strings per row: L pressure, L value, D pressure, D value, with missing
     * pressures as empty strings.
     */
    fun snapshot(): List<List<String>> =
        rows.map { r ->
            listOf(
                r.lBar?.let { Fmt.js(it) } ?: "",
                r.lValue,
                r.dBar?.let { Fmt.js(it) } ?: "",
                r.dValue,
            )
        }
}
