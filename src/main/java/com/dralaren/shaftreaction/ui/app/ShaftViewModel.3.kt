package com.dralaren.shaftreaction.ui.app

import android.app.Application
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.lifecycle.AndroidViewModel
import com.dralaren.shaftreaction.shaft.AnalysisOutcome
import com.dralaren.shaftreaction.shaft.Fmt
import com.dralaren.shaftreaction.shaft.Phase
import com.dralaren.shaftreaction.shaft.ReactionMode
import com.dralaren.shaftreaction.shaft.Sample
import com.dralaren.shaftreaction.shaft.Session
import com.dralaren.shaftreaction.shaft.TestRecord
import com.dralaren.shaftreaction.shaft.computeAnalysisOutcome
import com.dralaren.shaftreaction.shaft.defaultReactionMode
import com.dralaren.shaftreaction.shaft.summaryFor
import kotlin.math.max

class ShaftViewModel(application: Application) : AndroidViewModel(application) {

    private var bearingSerial = 0L
    private var currentSessionId: String? = null
    private var lastReportViewKey: Int? = null
    private var measurementStartCount = 0
    private var testSerial = 0

    val notices = NoticeCenter()
    val devices = DeviceState()
    val barTable = BarReadingTable()

    val bearings = mutableStateListOf<Bearing>()

    val records = mutableStateListOf<Sample>()
    val liftingPoints = mutableStateListOf<AnalysisPoint>()
    val loweringPoints = mutableStateListOf<AnalysisPoint>()
    val sessions = mutableStateListOf<Session>()
    val reportSnapshots = mutableStateListOf<Session>()

    val sagPreferred = mutableStateListOf<String>()
    val sagExhaust = mutableStateListOf<String>()
    val sagMan = mutableStateListOf<String>()
    val crankReadings: Map<String, SnapshotStateList<String>> = mutableMapOf()
    val crankMin = mutableStateListOf<String>()
    val crankMax = mutableStateListOf<String>()

    private fun freshStart() {
        // Ids come from bearingSerial, which never resets, so bearings rebuilt later never reuse
        // an id. first() requires the LNGC template to be non-empty.
        bearings += ShipType.LNGC.template!!.map { Bearing(id = ++bearingSerial, position = it, reactionMode = defaultReactionMode(it)) }
        setupSelectedId = bearings.first().id
        activeTest = makeTestRecord()
        testIdText = activeTest.id
        barTable.ensureDefaults(0.0)
    }

    // --- Computed properties ---

    fun bearing(id: Long?): Bearing? = bearings.firstOrNull { it.id == id }

    val activeBearing get() = bearing(activeBearingId)
    val pendingBearing get() = bearing(pendingBearingId)

    val selectedBearing get() = bearing(selectedBearingId)
    val setupSelected get() = bearing(setupSelectedId)

    val measurementFinished get() = measurePhase == MeasurePhase.ENDED
    fun sessionRunning() = activeBearingId != null && !measurementFinished

    /**
     * A blank or unparseable area gives NaN instead of throwing.
     */
    val area get() = effectiveAreaText.trim().toDoubleOrNull() ?: Double.NaN

    /**
     * Before any measurement start the count is 0, so the label still reads 1차.
     */
    private fun roundLabel() = "${max(1, measurementStartCount)}차"

    fun bearingSnapshots() = bearings.map { it.snapshot() }

    fun testSummary() = summaryFor(bearingSnapshots(), reportSnapshots.toList())

    fun analysisOutcome(): AnalysisOutcome {
        // The device snapshot is used only once records exist. Otherwise the active bearing's live
        // state and the typed area are used.
        val snapshot = deviceSnapshot?.takeIf { records.isNotEmpty() }
        val bearingSnapshot = snapshot?.condition ?: activeBearing?.snapshot()
        return computeAnalysisOutcome(slopes, bearingSnapshot, snapshot?.area ?: area, finalApplied)
    }

    val finalButtonDone get() =
        activeTest.final != null && !finalDirty()

    fun analysisMethodText(): String = when {
        finalApplied -> "분석 결과 저장됨"
        manualSlopes.isNotEmpty() -> "수신값 기반 · 작업자 보정"
        slopes.lifting != null || slopes.lowering != null -> "수신값 기반 잠정선"
        else -> "수신값 대기"
    }

    fun commonEndText(): String {
        return sharedEndPressure?.let { pressureUnit.text(it, 1) } ?: "전체 기록"
    }

    fun displayedRangeText(): String {
        // Step range of one phase, capped at the displayed end step when one is set
        fun range(points: List<AnalysisPoint>, phase: Phase, prefix: String): String {
            return if (points.isNotEmpty()) {
                // Without a displayed end step the range covers all received points.
                val end = displayEndSteps[phase] ?: points.size
                "$prefix Step 01~Step ${Fmt.pad2(end)}"
            } else "$prefix 수신 대기"
        }
        return "${commonEndText()} · ${range(liftingPoints, Phase.LIFTING, "L")} · ${range(loweringPoints, Phase.LOWERING, "D")}"
    }

    /**
     * The round prefix is dropped only when nothing is recorded and measurement has ended.
     */
    fun roundPrefix(): String = if (records.isEmpty() && measurementFinished) "" else "${activeTest.round} · "

    fun phaseStatusText(): String {
        val phaseLabel = if (measurementFinished) "데이터 측정 대기·종료" else if (!liveReceived.displacement) "디지털 게이지 수신값 대기" else "${if (measurePhase == MeasurePhase.LIFTING) "Lifting" else "Lowering"} 기록 중"
        return "${activeTest.id} · ${roundPrefix()}$phaseLabel · 수신 기록 ${records.size}개"
    }

    fun deviceContextText(): String {
        return activeBearing?.let { bearing ->
            val snapshot = deviceSnapshot
            // Without a snapshot, the first active module is shown as the pressure device. An
            // empty label shows as not connected.
            val pressure = devices.label(snapshot?.let { it.pressureId } ?: devices.activeModuleIds.firstOrNull()).ifEmpty { "미연결" }
            val gauge = devices.label(snapshot?.let { it.gaugeId } ?: bearing.gaugeId).ifEmpty { "미지정" }
            "공통 압력계 $pressure · 디지털 게이지 $gauge"
        } ?: "베어링을 선택하면 지정된 게이지의 변위만 기록합니다."
    }

    // --- Navigation & notices ---

    fun navigate(target: Screen) {
        // Notices are cleared before the checks, so a blocking notice is the only one left
        // showing.
        notices.clear()
        graphFullscreen = null
        closePdf()

        // Setup and bearing selection are refused while a measurement is running.
        if (sessionRunning() && target in setOf(Screen.SETUP, Screen.BEARING_SELECT)) {
            notices.show("데이터 측정 종료 후 베어링이나 장치 설정을 변경해 주세요.", destination = "devices")
            return
        }
        if (target == Screen.MEASURE) {
            if (!requireTargetReactions()) return
            val issue = entryDeviceError(activeBearing)
            if (issue.isNotEmpty()) {
                notices.show(issue, destination = "devices")
                return
            }
        }
        if (target == Screen.BEARING_SELECT) {
            selectDefaultMeasurementBearing(respectCurrentSelection = true)
        }
        if (target == Screen.DATA) {
            historyView = HistoryView.SELECTED
            selectedDataRecordIndex = null
        }
        if (target == Screen.REPORT) onReportShown()
        showScreen(target)
    }

    private fun showScreen(target: Screen) {
        screen = target
        // The counter changes even when the same screen is shown again, so observers can reset
        // scrolling.
        scrollResetSignal += 1
    }

    fun showSetupTab(tab: SetupTab) {
        setupTab = tab
        scrollResetSignal += 1
    }

    // --- Session lifecycle ---

    fun requestNewTest() {
        if (sessionRunning()) { notices.show("현재 데이터 측정을 종료한 후 새 시험을 시작해 주세요.", destination = "devices"); return }
        newTestDialog = true
    }

    fun confirmNewTest() {
        newTestDialog = false
        // Checked again because a measurement may have started while the dialog was open.
        if (sessionRunning()) { notices.show("현재 데이터 측정을 종료한 후 새 시험을 시작해 주세요.", destination = "devices"); return }
        sessions.clear()
        reportSnapshots.clear()
        // Reset before makeTestRecord so the new test's round label is back to 1차. testSerial is
        // not reset, so the id suffix keeps counting up.
        measurementStartCount = 0
        activeTest = makeTestRecord()
        testIdText = activeTest.id
        resetMeasurementSession()
        measurePhase = MeasurePhase.ENDED
        activeBearingId = null
        deviceSnapshot = null
        lastReportViewKey = null
        reportStatusOverride = null
        navigate(Screen.SETUP)
        showSetupTab(SetupTab.CONDITIONS)
        requestSave()
    }

    fun openSession(session: Session) {
        selectedDataSessionId = session.id
        selectedDataRecordIndex = null
        historyView = HistoryView.SELECTED
        navigate(Screen.DATA)
    }

    private fun makeTestRecord(): TestRecord {
        val start = System.currentTimeMillis(); val project = projectText.trim().ifEmpty { "PROJECT" }; val number = ++testSerial
        return TestRecord(key = number, id = "$project-${Fmt.compactDate(start)}-${Fmt.pad2(number)}", idAuto = true, project = project, worker = workerText.trim(), round = roundLabel(), 0, startedAt = start, bearingSnapshots = bearingSnapshots())
    }

    fun syncActiveTestMetadata() {
        val project = projectText.trim().ifEmpty { "PROJECT" }
        var test = activeTest
        // The id is regenerated only while it is still automatic. The original start time and key
        // are kept, so only the project part changes.
        if (test.idAuto && project != test.project) {
            test = test.copy(id = "$project-${Fmt.compactDate(test.startedAt)}-${Fmt.pad2(test.key)}")
            testIdText = test.id
        }
        test = test.copy(project = project, worker = workerText.trim(), round = roundLabel())
        val requestedId = testIdText.trim()
        // A hand-typed id that differs from the generated one clears idAuto, so later project
        // edits no longer overwrite it.
        if (requestedId.isNotEmpty() && requestedId != test.id) test = test.copy(id = requestedId, idAuto = false)
        activeTest = test
        testIdText = test.id
        requestSave()
    }

    // --- Bearing management ---

    fun changeShipType(type: ShipType) {
        if (type == ShipType.CUSTOM) { customShipVisible = true; return }
        // Choosing the current type again does nothing, unless the custom panel is open.
        if (type == shipType && !customShipVisible) return
        shipType = type
        customShipVisible = false

        // The running bearing session is archived before the state below is cleared.
        archiveBearingSession()
        invalidateStoredResults()

        activeBearingId = null
        pendingBearingId = null
        deviceSnapshot = null
        records.clear()
        currentSessionId = null
        resetLiveAnalysisGraph()
        resetBarCaptures()
        customShipText = ""
        bearings.clear()
        bearings += type.template!!.map { Bearing(id = ++bearingSerial, position = it, reactionMode = defaultReactionMode(it)) }
        setupSelectedId = bearings.first().id
        bearingCountText = bearings.size.toString()

        selectDefaultMeasurementBearing()
        resetSagReferences()
        notices.show("베어링 구성이 변경되었습니다. 게이지를 다시 지정해 주세요. SAG 기준값도 공통 예시값으로 초기화되었습니다.", destination = "devices")
        requestSave()
    }

    fun closeCustomShip() { customShipVisible = false }

    fun selectSetupBearing(bearing: Bearing) { setupSelectedId = bearing.id; notices.clear() }

    fun renameBearing(bearing: Bearing, name: String?) {
        renamingBearingId = null
        val trimmed = name?.trim().orEmpty()
        // renamingBearingId is already cleared, so the editor closes even when the name is null,
        // blank or unchanged.
        if (name == null || trimmed.isEmpty() || trimmed == bearing.position) return

        val oldPosition = bearing.position
        bearing.position = trimmed
        // Only sessions of the current test are renamed. Sessions of earlier tests keep the old
        // name.
        sessions.replaceSessions { session ->
            if (session.testKey == activeTest.key && session.bearingName == oldPosition) {
                session.copy(bearingName = trimmed, condition = session.condition.copy(position = trimmed))
            } else session
        }
        // The snapshot is renamed only if it belonged to the renamed bearing. Any other snapshot
        // is kept unchanged.
        deviceSnapshot = deviceSnapshot?.takeIf { it.bearingName == oldPosition }?.copy(bearingName = trimmed) ?: deviceSnapshot
        requestSave()
    }

    fun applyBearingCount() {
        invalidateStoredResults()
        // The text is parsed as a decimal and truncated, so "2.7" gives 2. Unparseable text gives
        // 1, and "25" is clamped to 20.
        val count = bearingCountText.trim().toDoubleOrNull()?.toInt() ?: 1
        val target = count.coerceIn(1, 20)
        while (bearings.size < target) bearings += Bearing(id = ++bearingSerial, position = "Bearing ${bearings.size + 1}", reactionMode = ReactionMode.PERCENT)
        // Bearings are removed from the end, so the first ones keep their ids and positions.
        while (bearings.size > target) bearings.removeAt(bearings.lastIndex)
        // If the selected bearing was removed, selection moves to the new last bearing.
        if (setupSelected == null) setupSelectedId = bearings.last().id
        bearingCountText = bearings.size.toString()
        requestSave()
    }

    fun moveSelectedForward() {
        val index = bearings.indexOfFirst { it.id == setupSelectedId }
        // -1 (not found) and 0 (already first) leave the order unchanged.
        if (index <= 0) return
        // Removing then inserting at index - 1 swaps the bearing with its predecessor.
        bearings.add(index - 1, bearings.removeAt(index))
        requestSave()
    }
}
