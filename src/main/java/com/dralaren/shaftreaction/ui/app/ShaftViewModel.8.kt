package com.dralaren.shaftreaction.ui.app

import android.app.Application
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.lifecycle.AndroidViewModel
import com.dralaren.shaftreaction.shaft.AnalysisAxes
import com.dralaren.shaftreaction.shaft.AnalysisStats
import com.dralaren.shaftreaction.shaft.CorrectionEvent
import com.dralaren.shaftreaction.shaft.Fmt
import com.dralaren.shaftreaction.shaft.Phase
import com.dralaren.shaftreaction.shaft.PhasePair
import com.dralaren.shaftreaction.shaft.PlotPoint
import com.dralaren.shaftreaction.shaft.Sample
import com.dralaren.shaftreaction.shaft.bearingRangeError
import com.dralaren.shaftreaction.shaft.factorError
import com.dralaren.shaftreaction.shaft.fitReceivedLine
import com.dralaren.shaftreaction.shaft.targetReactionError
import kotlin.math.abs

class ShaftViewModel(application: Application) : AndroidViewModel(application) {
    private var hasManualChange = false
    private var segment = 0
    private val notices = NoticeCenter()
    private val records: SnapshotStateList<Sample> = mutableStateListOf()
    private val liftingPoints: SnapshotStateList<AnalysisPoint> = mutableStateListOf()
    private val loweringPoints: SnapshotStateList<AnalysisPoint> = mutableStateListOf()
    private var stats = PhasePair(AnalysisStats(), AnalysisStats())
    private var autoFit: PhasePair<Pair<AnalysisPoint, AnalysisPoint>?> = PhasePair(null, null)
    private val corrections: SnapshotStateList<CorrectionEvent> = mutableStateListOf()
    private val analysisZoom = ZoomState()

    /**
     * Each phase keeps its own list, so step is 1-based per phase. Every sample is plotted, but
     * only points with positive displacement feed the fit statistics and the auto-fit range.
     */
    private fun appendAnalysisSample(sample: Sample) {
        val list = if (sample.phase == Phase.LIFTING) liftingPoints else loweringPoints
        val point = AnalysisPoint(
            pressure = sample.pressure,
            displacement = sample.displacement,
            step = list.size + 1,
            time = sample.time,
            segment = segment
        )
        analysisAxes = analysisAxes.expandedFor(point.pressure, point.displacement)
        list += point
        if (point.displacement > 0.0) {
            stats = stats.with(sample.phase, stats.get(sample.phase).add(point.pressure, point.displacement))
            val fitRange = autoFit.get(sample.phase)
            // The first positive point stays as the range start and each later positive point
            // replaces the end.
            autoFit = autoFit.with(sample.phase, if (fitRange == null) point to point else fitRange.first to point)
        }
        // Runs even for non-positive samples, because widening the axes can change pressureMax,
        // which the fitted line uses.
        recalculateAnalysisLine(sample.phase)
    }

    private fun recalculateAnalysisLine(phase: Phase) {
        // A phase whose slope was dragged keeps its manual line, so new samples never overwrite
        // it.
        if (phase in manualSlopes) return
        slopes = slopes.with(phase, fitReceivedLine(stats.get(phase), analysisAxes.pressureMax))
        // Any line change invalidates a previously applied final reaction.
        finalApplied = false
    }

    private fun resetLiveAnalysisGraph() {
        // Keeps the current axis swap across the reset. The displacement offset falls back to 0.0
        // when there is no device snapshot.
        analysisAxes = AnalysisAxes.initial(deviceSnapshot?.displacementOffset ?: 0.0, analysisAxes.swapped)
        liftingPoints.clear(); loweringPoints.clear(); displayEndSteps = PhasePair(null, null)
        stats = PhasePair(AnalysisStats(), AnalysisStats()); autoFit = PhasePair(null, null); slopes = PhasePair(null, null)
        manualSlopes = emptySet(); finalApplied = false; hasManualChange = false
        sharedEndPressure = null; commonEndVisible = false; selectingCommonEnd = false
    }

    fun toggleAxisSwap() {
        analysisAxes = analysisAxes.copy(swapped = !analysisAxes.swapped)
    }

    fun beginSlopeDrag(phase: Phase) {
        manualSlopes = manualSlopes + phase; finalApplied = false
        rangeStatus = "${if (phase == Phase.LIFTING) "Lifting" else "Lowering"} 분석선 끝점을 압력축 방향으로 움직여 기울기를 조정합니다."
    }
    /**
     * The start stays in [0, end − minGap] and the end in [start + minGap, pressureMax]; only x
     * moves and y is kept.
     */
    fun dragSlope(phase: Phase, isStart: Boolean, pressureBar: Double) {
        val line = slopes.get(phase) ?: return
        val minGap = analysisAxes.minimumSlopeGapBar
        val lower = if (isStart) 0.0 else line.start.x + minGap
        // coerceAtLeast keeps upper ≥ lower so coerceIn cannot throw. For example, with end.x = 3
        // and minGap = 5, upper becomes 0 and the start is pinned at 0.
        val upper = (if (isStart) line.end.x - minGap else analysisAxes.pressureMax).coerceAtLeast(lower)
        val x = pressureBar.coerceIn(lower, upper)
        slopes = slopes.with(phase, if (isStart) line.copy(start = PlotPoint(x, line.start.y)) else line.copy(end = PlotPoint(x, line.end.y)))
    }
    fun endSlopeDrag(phase: Phase) {
        hasManualChange = true; finalApplied = false
        rangeStatus = "${if (phase == Phase.LIFTING) "Lifting" else "Lowering"} 분석선 기울기 조정 완료 · 최종 반력과 판정 결과 갱신 · 데이터 저장 시 반영됩니다."
    }

    /**
     * This is the pressure overlap of both phases. For example, lifting 10–80 and lowering 20–100
     * gives 20–80. It is null when either list is empty or the ranges do not overlap.
     */
    private fun commonEndBounds(): Pair<Double, Double>? {
        if (liftingPoints.isEmpty() || loweringPoints.isEmpty()) return null
        val lower = maxOf(liftingPoints.minOf { it.pressure }, loweringPoints.minOf { it.pressure })
        val upper = minOf(liftingPoints.maxOf { it.pressure }, loweringPoints.maxOf { it.pressure })
        return if (lower <= upper) lower to upper else null
    }

    val canDragCommonEnd: Boolean get() = commonEndBounds() != null
    private fun applyCommonEndPressure(pressure: Double): Boolean {
        // Step of the point closest to the target pressure; ties go to the later point.
        fun nearest(target: Double, points: List<AnalysisPoint>): Int =
            points.reduce { best, point -> if (abs(point.pressure - target) <= abs(best.pressure - target)) point else best }.step

        // This check must come before nearest, because reduce throws on an empty list.
        val bounds = commonEndBounds() ?: run {
            rangeStatus = "Lifting과 Lowering 기록이 모두 수신되고 공통 압력 범위가 생긴 후 표시 종료점을 선택하세요."
            return false
        }
        // The end pressure is clamped into the overlap, so both phases have a point near it.
        val selected = pressure.coerceIn(bounds.first, bounds.second)
        sharedEndPressure = selected
        displayEndSteps = PhasePair(
            nearest(selected, liftingPoints),
            nearest(selected, loweringPoints),
        )
        commonEndBar = selected
        commonEndVisible = true
        return true
    }

    fun toggleCommonEndSelection() {
        if (!measurementFinished) {
            notices.show("기록 수신 중에는 종료점을 선택할 수 없습니다. 데이터 측정을 종료한 뒤 다시 시도하세요.", "analysis-end", true)
            return
        }
        if (commonEndBounds() == null) {
            notices.show(
                "Lifting과 Lowering 기록의 공통 압력 범위가 있어야 종료점을 선택할 수 있습니다.",
                "analysis-end",
                true,
            )
            return
        }
        notices.clear("analysis-end"); selectingCommonEnd = !selectingCommonEnd
        // On the first selection, the marker starts at the pressure for the current zoom position,
        // clamped to the axis range.
        if (selectingCommonEnd && sharedEndPressure == null) {
            commonEndBar = analysisAxes.pressureAt(analysisZoom.x, analysisZoom.y).coerceIn(0.0, analysisAxes.pressureMax)
        }
        commonEndVisible = selectingCommonEnd || sharedEndPressure != null
        rangeStatus = if (selectingCommonEnd) {
            "그래프에서 표시 종료 압력을 한 번 터치하세요. 분석선과 반력은 바뀌지 않습니다."
        } else {
            "표시 종료점 선택을 취소했습니다. 기록과 분석 결과는 유지됩니다."
        }
    }

    fun pickCommonEnd(pressureBar: Double) {
        if (!selectingCommonEnd) return
        // If no overlap exists, selection mode stays on.
        if (!applyCommonEndPressure(pressureBar.coerceIn(0.0, analysisAxes.pressureMax))) return
        selectingCommonEnd = false
        rangeStatus = "표시 종료점 ${commonEndText()} 선택 완료 · 그래프 기록 범위만 변경했습니다."
    }

    fun dragCommonEnd(pressureBar: Double) {
        // Unlike pickCommonEnd, this does not require selection mode.
        if (applyCommonEndPressure(pressureBar.coerceIn(0.0, analysisAxes.pressureMax))) {
            rangeStatus = "표시 종료점 ${commonEndText()} · 그래프 기록 범위만 변경, 분석선·반력 유지"
        }
    }

    fun endCommonEndDrag() { selectingCommonEnd = false }

    fun restoreAnalysisAuto() {
        // manualSlopes must be emptied before recalculating, or recalculateAnalysisLine would
        // return early for dragged phases.
        manualSlopes = emptySet(); finalApplied = false
        sharedEndPressure = null; displayEndSteps = PhasePair(null, null); selectingCommonEnd = false; commonEndVisible = false
        Phase.entries.forEach(::recalculateAnalysisLine)
        hasManualChange = false
        rangeStatus = "분석 보정과 기록 표시 구간을 초기화했습니다. 원본 측정 기록은 유지됩니다."
    }

    fun saveAnalysis() {
        fun zeroPoint(phase: Phase): String =
            slopes.get(phase)?.let { pressureUnit.text(it.start.x, 1) } ?: "계산 대기"

        if (records.isEmpty()) { notices.show("저장할 수신값이 없습니다.", "analysis-save", true); return }
        val worker = correctionWorker.trim()
        // A worker name is required only after a manual slope change.
        if (hasManualChange && worker.isEmpty()) {
            notices.show("분석선 기울기를 수동 조절했다면 보정 작업자를 입력해 주세요.", "analysis-save", true); return
        }
        notices.clear("analysis-save"); selectingCommonEnd = false; commonEndVisible = sharedEndPressure != null
        // The correction is logged before hasManualChange is reset below.
        if (hasManualChange) {
            corrections += CorrectionEvent(
                Fmt.timeSeconds(System.currentTimeMillis()),
                worker,
                "분석선 기울기",
                "L 0점 ${zeroPoint(Phase.LIFTING)} / D 0점 ${zeroPoint(Phase.LOWERING)}",
            )
        }
        // The device snapshot's condition takes precedence over the active bearing's.
        val liveCondition = deviceSnapshot?.condition ?: activeBearing?.snapshot()
        // The final reaction is applied only when both lines exist, every condition check passes
        // and the outcome has a reaction and a ratio.
        val applied = slopes.lifting != null && slopes.lowering != null && liveCondition != null &&
            factorError(liveCondition).isEmpty() && targetReactionError(liveCondition).isEmpty() &&
            bearingRangeError(liveCondition).isEmpty() && analysisOutcome().run { reactionText != "—" && ratioText != "—" }
        hasManualChange = false
        finalApplied = applied
        val stoppedSession = archiveBearingSession(saveSnapshot = true)
        rangeStatus = if (applied) {
            "수신값과 분석 결과를 새 저장 기록으로 남겼습니다."
        } else {
            "수신값을 저장했습니다. Lifting·Lowering 분석선과 판정 조건이 갖춰지면 최종 반력을 함께 저장할 수 있습니다."
        }
        // While measuring, the records so far are saved and measurement continues. The count shows
        // 0 if no session was returned.
        if (measurementFinished) navigate(Screen.DATA)
        else notices.show("${stoppedSession?.records?.size ?: 0}건의 수신값을 현재 시점까지 저장했습니다. 측정은 계속 진행됩니다.", "measurement")
    }


    fun requestDeleteCurrentTest() {
        if (sessionRunning()) {
            notices.show("데이터 측정을 종료한 뒤 현재 시험 기록을 삭제해 주세요.", "devices")
            return
        }
        resetDialog = ResetDialog(
            perBearingTestKey = activeTest.key,
            title = "${activeTest.id} 데이터 이력을 삭제할까요?",
            body = "현재 시험의 데이터·이력 수신 기록만 초기화합니다. 결과 리포트에 저장된 측정 시점과 최종 판정은 유지됩니다.",
        )
    }

}
