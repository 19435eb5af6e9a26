package com.dralaren.shaftreaction.ui.app

import android.app.Application
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.lifecycle.AndroidViewModel
import com.dralaren.shaftreaction.shaft.AnalysisResultText
import com.dralaren.shaftreaction.shaft.CorrectionEvent
import com.dralaren.shaftreaction.shaft.FinalResult
import com.dralaren.shaftreaction.shaft.Fmt
import com.dralaren.shaftreaction.shaft.RemeasureDecision
import com.dralaren.shaftreaction.shaft.Sample
import com.dralaren.shaftreaction.shaft.Session
import com.dralaren.shaftreaction.shaft.Tone
import com.dralaren.shaftreaction.ui.pdf.PdfModels
import kotlinx.coroutines.flow.MutableSharedFlow

class ShaftViewModel(app: Application) : AndroidViewModel(app) {

    /**
     * With no replay, tryEmit only queues up to 4 requests for a slow collector. Past that it
     * returns false and the request is lost. With no collector at all, the emitted value is
     * discarded.
     */
    private val _exports = MutableSharedFlow<ExportRequest>(extraBufferCapacity = 4)

    private lateinit var notices: NoticeCenter
    private lateinit var barTable: BarReadingTable
    private var sessionSerial = 0
    private var reportFocusSerial = 0
    // 아직 저장본으로 닫히지 않은 진행 중 Session의 id
    private var currentSessionId: String? = null
    private lateinit var records: SnapshotStateList<Sample>
    private lateinit var corrections: SnapshotStateList<CorrectionEvent>
    private lateinit var sessions: SnapshotStateList<Session>
    private lateinit var reportSnapshots: SnapshotStateList<Session>
    private lateinit var sagPreferred: SnapshotStateList<String>
    private lateinit var sagExhaust: SnapshotStateList<String>
    private lateinit var sagMan: SnapshotStateList<String>

    fun confirmDeleteCurrentTest() {
        resetDialog = null
        // Deletion is refused while measurement is running, so records cannot be cleared under an
        // active session.
        if (sessionRunning()) {
            notices.show("데이터 측정을 종료한 뒤 시험 기록을 삭제해 주세요.", "devices")
            return
        }
        // Only the session list is pruned. reportSnapshots is left alone, so saved report points
        // survive, as the status text says.
        sessions.removeAll { it.testKey == activeTest.key }
        resetMeasurementSession()
        measurePhase = MeasurePhase.ENDED
        activeBearingId = null
        deviceSnapshot = null
        lastReportViewKey = null
        selectedDataSessionId = null
        selectedDataRecordIndex = null
        barStatus = "데이터 이력 초기화 완료 · 결과 리포트에 저장된 시점은 유지됩니다."
        rangeStatus = "현재 시험의 수신 기록을 초기화했습니다. 이전에 저장한 결과 리포트는 유지됩니다."
        requestSave()
    }

    // 현재 측정 기록을 Session으로 보관한다. forced이면 리포트용 저장본을 새로 만들고 진행 중 Session을 닫는다.
    private fun archiveBearingSession(forced: Boolean = false): Session? {
        activeBearing ?: return null
        val snapshot = deviceSnapshot ?: return null
        if (records.isEmpty()) return null
        // 저장본으로 대체되는 진행 중 Session은 목록에서 뺀다.
        if (forced) currentSessionId?.let { existing -> sessions.removeAll { it.id == existing } }
        val now = System.currentTimeMillis()
        // Forced saves always get a fresh SAVE id. Other calls reuse currentSessionId, so repeated
        // archiving overwrites one RUN entry through the index lookup below instead of appending.
        val sessionId = if (forced) "SAVE-${now}-${++sessionSerial}"
            else currentSessionId ?: ("RUN-${now}-${++sessionSerial}").also { currentSessionId = it }
        val analysis = analysisOutcome()
        val session = Session(
            id = sessionId, testKey = activeTest.key, testRound = activeTest.round,
            timestamp = now, time = Fmt.dateTime(now), bearingName = snapshot.bearingName,
            gaugeId = snapshot.gaugeId, pressureGaugeId = snapshot.pressureId, area = snapshot.area,
            condition = snapshot.condition, data = records.toList(), endPressure = sharedEndPressure,
            endSteps = displayEndSteps, slopes = slopes, corrections = corrections.toList(),
            analysisResult = AnalysisResultText(
                reactionForce = analysis.reactionText, ratio = analysis.ratioText,
                result = analysis.verdictText, finalApplied = finalApplied,
            ),
            barReadings = barTable.snapshot(),
            displacementOffset = snapshot.displacementOffset,
        )
        val existingIndex = sessions.indexOfFirst { it.id == sessionId }
        if (existingIndex >= 0) sessions[existingIndex] = session else sessions.add(session)
        if (forced) {
            reportSnapshots.add(session)
            // Clearing the id makes the next unforced archive start a new RUN entry.
            currentSessionId = null
        }
        selectedDataSessionId = sessionId
        selectedDataRecordIndex = null
        // New data makes any stored final result stale, so it is dropped.
        if (activeTest.final != null) activeTest = activeTest.copy(final = null)
        reportStatusOverride = null
        requestSave()
        return session
    }

    private fun replaceSessions(list: MutableList<Session>, transform: (Session) -> Session) {
        for (index in list.indices) {
            val updated = transform(list[index])
            // Only entries the transform actually changed are written back to the list.
            if (updated != list[index]) list[index] = updated
        }
    }

    // 저장된 Session의 최종 적용 표시를 해제하고, 저장된 최종 결과를 비운다.
    private fun invalidateStoredResults(bearingName: String? = null) {
        // The live flag is reset only with no filter or when the filter matches the active
        // bearing's position.
        if (bearingName == null || activeBearing?.position == bearingName) finalApplied = false
        replaceSessions(sessions) { stored ->
            if (stored.testKey == activeTest.key && (bearingName == null || stored.bearingName == bearingName) && stored.analysisResult.finalApplied) {
                stored.copy(analysisResult = stored.analysisResult.copy(finalApplied = false))
            } else stored
        }
        activeTest.final?.let {
            activeTest = activeTest.copy(final = null)
            reportStatusOverride = null
        }
    }

    /**
     * The first fallback is a live "CURRENT" session built from unsaved records. It is never added
     * to the list, and it has timestamp 0 and no bar readings. If there are no records, the last
     * stored session is used.
     */
    fun dataSession(): Session? = sessions.firstOrNull { it.id == selectedDataSessionId }
        ?: deviceSnapshot?.takeIf { records.isNotEmpty() }?.let { snapshot ->
            val analysis = analysisOutcome()
            Session(
                id = "CURRENT", testKey = activeTest.key, testRound = activeTest.round,
                timestamp = 0L, time = "", bearingName = snapshot.bearingName,
                gaugeId = snapshot.gaugeId, pressureGaugeId = snapshot.pressureId, area = snapshot.area,
                condition = snapshot.condition, data = records.toList(), endPressure = sharedEndPressure,
                endSteps = displayEndSteps, slopes = slopes, corrections = corrections.toList(),
                analysisResult = AnalysisResultText(
                    reactionForce = analysis.reactionText, ratio = analysis.ratioText,
                    result = analysis.verdictText, finalApplied = finalApplied,
                ),
                barReadings = emptyList(),
                displacementOffset = snapshot.displacementOffset,
            )
        }
        ?: sessions.lastOrNull()

    /**
     * Unlike dataSession, this has no fallback and returns null when nothing is selected.
     */
    fun selectedDataSession(): Session? = sessions.firstOrNull { it.id == selectedDataSessionId }

    fun selectDataSession(session: Session) { selectedDataSessionId = session.id; selectedDataRecordIndex = null; historyView = HistoryView.SELECTED }

    fun changeHistoryView(view: HistoryView) { historyView = view; selectedDataRecordIndex = null }

    // 다른 시험의 리포트를 처음 열 때 저장된 최종 결과로 입력값을 채운다.
    private var lastReportViewKey: Int? = null
    private var remeasureTouched = false
    private fun onReportShown() {
        val saved = activeTest.final
        // Inputs reload only when the test key changes. Reopening the same test keeps unsaved
        // edits.
        if (lastReportViewKey != activeTest.key) {
            remeasureReason = saved?.reason.orEmpty()
            finalOpinion = saved?.opinion.orEmpty()
            remeasureTouched = false
            reportEdited = false
            lastReportViewKey = activeTest.key
        }
        // A saved decision wins until the user edits the report. Otherwise, an untouched choice
        // follows the failure count.
        if (saved != null && !reportEdited) {
            remeasureDecision = saved.decision
        } else if (!remeasureTouched) {
            remeasureDecision = if (testSummary().failed > 0) RemeasureDecision.REQUIRED else RemeasureDecision.NOT_REQUIRED
        }
        reportStatusOverride = null
        reportFocus = null
    }

    private fun finalDirty(): Boolean {
        // With no saved final result, the report always counts as dirty.
        val saved = activeTest.final ?: return true
        return saved.decision != remeasureDecision ||
            (remeasureDecision == RemeasureDecision.REQUIRED && saved.reason != remeasureReason.trim()) ||
            saved.opinion != finalOpinion.trim()
    }

    fun reportStatus(): ToneText {
        // An explicit status message takes precedence until something clears it.
        reportStatusOverride?.let { return it }
        val saved = activeTest.final
        return when {
            saved != null && !finalDirty() -> ToneText(finalSavedText(saved), Tone.GOOD)
            reportEdited || saved != null -> ToneText("변경사항 저장 전 · 작업자 승인 대기", Tone.NEUTRAL)
            else -> ToneText("저장 전 · 작업자 승인 대기", Tone.NEUTRAL)
        }
    }

    private fun finalSavedText(saved: FinalResult): String {
        val now = System.currentTimeMillis()
        // A save from today shows only the time. Older saves show date and time.
        val stamp = if (Fmt.date(saved.at) == Fmt.date(now)) Fmt.time(saved.at) else Fmt.dateTime(saved.at)
        return "저장 완료 · ${saved.worker} · $stamp · Test ID ${activeTest.id}"
    }

    // 저장된 결과의 수정 전 시점은 유지하고, 현재 Final Result는 미저장 상태로 만든다.

    private fun markFinalResultUnsaved() {
        reportEdited = true
        reportStatusOverride = null
    }

    private fun requestReportFocus(field: ReportField) {
        // The serial changes on every call, so asking twice for the same field still yields a new
        // focus value.
        reportFocus = ReportFocus(field, ++reportFocusSerial)
    }

    fun changeRemeasure(decision: RemeasureDecision) {
        remeasureTouched = true
        remeasureDecision = decision
        markFinalResultUnsaved()
    }

    fun onRemeasureReason(text: String) {
        remeasureReason = text; markFinalResultUnsaved()
    }

    fun onFinalOpinion(text: String) {
        finalOpinion = text; markFinalResultUnsaved()
    }

    // 모든 베어링 결과가 저장되고 필수 입력이 채워졌을 때만 최종 결과를 저장하고, 빈 필드를 안내한다.
    fun saveFinalResult() {
        val summary = testSummary()
        // An empty summary also blocks saving. Every row must be completed.
        if (summary.rows.isEmpty() || summary.completed != summary.rows.size) {
            reportStatusOverride = ToneText("모든 베어링의 분석 결과를 먼저 저장해 주세요.", Tone.BAD)
            return
        }
        if (remeasureDecision == RemeasureDecision.REQUIRED && remeasureReason.isBlank()) {
            reportStatusOverride = ToneText("재측정 사유를 입력해야 결과를 저장할 수 있습니다.", Tone.BAD)
            requestReportFocus(ReportField.REASON)
            return
        }
        if (finalOpinion.isBlank()) {
            reportStatusOverride = ToneText("최종 의견을 입력해야 결과를 저장할 수 있습니다.", Tone.BAD)
            requestReportFocus(ReportField.OPINION)
            return
        }
        val now = System.currentTimeMillis()
        // The test worker is used first, then the correction worker, then a placeholder.
        val worker = activeTest.worker.ifEmpty { correctionWorker.trim() }.ifEmpty { "작업자 미입력" }
        activeTest = activeTest.copy(final = FinalResult(
            decision = remeasureDecision,
            reason = if (remeasureDecision == RemeasureDecision.REQUIRED) remeasureReason.trim() else "",
            opinion = finalOpinion.trim(), worker = worker, at = now,
        ))
        // This reloads the stored reason, which becomes empty when remeasure is not required.
        remeasureReason = activeTest.final?.reason.orEmpty()
        finalOpinion = finalOpinion.trim()
        reportEdited = false
        reportStatusOverride = null
        reportFocus = null
        requestSave()
    }

    // ── Export (CSV / XLSX / PDF) ────────────────────────────────────────────
    fun exportAllCsv() {
        // CSV covers only forced report snapshots. Running sessions are excluded.
        val source = reportSnapshots.toList()
        if (source.isEmpty()) {
            notices.show("내보낼 측정 기록이 없습니다.", "export", error = true)
            return
        }
        val tables = Exports.tables(source, activeTest)
        _exports.tryEmit(
            ExportRequest(
                Exports.safeName("${activeTest.project}_전체회차_저장데이터_CSV.zip"),
                "application/zip",
            ) { _, output -> Exports.writeCsvBundle(tables, output) },
        )
    }

    // 같은 베어링의 모든 Session을 하나의 XLSX로 내보낸다.
    fun exportBearingXlsx(bearingName: String) {
        val source = sessions.filter { it.bearingName == bearingName }
        // The name comes from the last matching session. If there is none, the base name is null
        // and the empty-data notice is shown.
        exportXlsx(source, source.lastOrNull()?.let { Exports.baseName(it, activeTest, "전체회차") })
    }

    fun exportSessionXlsx(session: Session) = exportXlsx(listOf(session), Exports.baseName(session, activeTest))

    private fun exportXlsx(source: List<Session>, baseName: String?) {
        if (source.isEmpty() || baseName == null) {
            notices.show("내보낼 측정 기록이 없습니다.", "export", error = true)
            return
        }
        val tables = Exports.tables(source, activeTest)
        _exports.tryEmit(
            ExportRequest(
                Exports.safeName("$baseName.xlsx"),
                "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
            ) { _, output -> Exports.writeXlsx(tables, output) },
        )
    }

    fun onExported(fileName: String, success: Boolean) {
        // PDF status is touched only while a preview is open. A failure clears it.
        if (pdfPreview != null) pdfStatusOverride = if (success) "$fileName 저장 완료" else null
        if (success) notices.show("$fileName 파일을 저장했습니다.", "export-done")
        else notices.show("파일 저장을 중단했습니다. 저장 위치를 확인해 주세요.", "export-done")
    }

    // ── PDF preview / export ─────────────────────────────────────────────────
    fun openReportPdf() {
        // Report inputs are synced first, so the PDF reflects the saved final result.
        onReportShown()
        openPdf(PdfModels.report(activeTest, bearingSnapshots(), reportSnapshots.toList()))
    }

    fun openSagPdf() {
        val sag = sagResult()
        // Validity is checked before completeness, so bad Preferred SAG input is reported first.
        if (!sag.valid) {
            notices.show("Preferred SAG 입력값을 확인한 뒤 PDF를 저장해 주세요.", "sag", error = true)
            return
        }
        if (!sag.complete) {
            notices.show("배기측과 조작측 측정값 14개를 모두 입력한 뒤 PDF를 저장해 주세요.", "sag", error = true)
            return
        }
        openPdf(PdfModels.sag(activeTest.id, sagPreferred.toList(), sagExhaust.toList(), sagMan.toList(), sag))
    }

}
