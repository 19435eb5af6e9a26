/*
 * Holds the whole state of the shaft reaction app as Compose snapshot state. It covers the bearing
 * list with each bearing's conditions, the pressure module and gauge assignments, live recording,
 * line fitting, saved sessions, the final report, exports and persistence. Instrument state
 * updates go to a collector started in init, and new pressure samples reach onInstrumentReadings.
 * That method pairs each new sample with the latest gauge reading, and recordSample adds the pair
 * to records, the analysis point lists and the bar table. The expected order is completeSetup,
 * selectMeasurementBearing, startSelectedBearing, toggleLifting/toggleLowering, saveAnalysis and
 * saveFinalResult. Most changes call requestSave, a 600 ms debounced write of snapshot();
 * onCleared writes at once.
 */
package com.dralaren.shaftreaction.ui.app

import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.content.pm.ApplicationInfo
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.dralaren.shaftreaction.bluetooth.GaugeCommandResult
import com.dralaren.shaftreaction.bluetooth.InstrumentModel
import com.dralaren.shaftreaction.bluetooth.InstrumentMonitoring
import com.dralaren.shaftreaction.bluetooth.InstrumentRepository
import com.dralaren.shaftreaction.bluetooth.PressureMeasurement
import com.dralaren.shaftreaction.shaft.AnalysisAxes
import com.dralaren.shaftreaction.shaft.AnalysisOutcome
import com.dralaren.shaftreaction.shaft.AnalysisResultText
import com.dralaren.shaftreaction.shaft.AnalysisStats
import com.dralaren.shaftreaction.shaft.CorrectionEvent
import com.dralaren.shaftreaction.shaft.Crank
import com.dralaren.shaftreaction.shaft.DeviceSnapshot
import com.dralaren.shaftreaction.shaft.FinalResult
import com.dralaren.shaftreaction.shaft.Fmt
import com.dralaren.shaftreaction.shaft.KN_PER_TF
import com.dralaren.shaftreaction.shaft.Phase
import com.dralaren.shaftreaction.shaft.PhasePair
import com.dralaren.shaftreaction.shaft.PlotPoint
import com.dralaren.shaftreaction.shaft.PressureUnit
import com.dralaren.shaftreaction.shaft.ReactionMode
import com.dralaren.shaftreaction.shaft.RemeasureDecision
import com.dralaren.shaftreaction.shaft.Sag
import com.dralaren.shaftreaction.shaft.Sample
import com.dralaren.shaftreaction.shaft.Session
import com.dralaren.shaftreaction.shaft.SlopeLine
import com.dralaren.shaftreaction.shaft.TestRecord
import com.dralaren.shaftreaction.shaft.Tone
import com.dralaren.shaftreaction.shaft.applyDisplacementOffset
import com.dralaren.shaftreaction.shaft.bearingRangeError
import com.dralaren.shaftreaction.shaft.computeAnalysisOutcome
import com.dralaren.shaftreaction.shaft.defaultReactionMode
import com.dralaren.shaftreaction.shaft.factorError
import com.dralaren.shaftreaction.shaft.fitReceivedLine
import com.dralaren.shaftreaction.shaft.legacyPlotToData
import com.dralaren.shaftreaction.shaft.summaryFor
import com.dralaren.shaftreaction.shaft.targetReactionError
import com.dralaren.shaftreaction.ui.pdf.PdfDoc
import com.dralaren.shaftreaction.ui.pdf.PdfModels
import com.dralaren.shaftreaction.ui.pdf.PdfRenderer
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.launch
import kotlin.math.abs
import kotlin.math.max

/**
 * Takes the Application so it can build the store and instrument repository, and so
 * getApplication() can be passed to InstrumentMonitoring.connect for each connection request.
 */
class ShaftViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Read once in init through load(), and written through requestSave and, on teardown,
     * saveBlocking.
     */
    private val store = AppStore(application)
    /**
     * Notices are grouped by a field key such as "devices", "factor", "target" or "range", so
     * clear(field) removes one group and leaves the others on screen.
     */
    val notices = NoticeCenter(viewModelScope)
    val devices = DeviceState()
    private val instruments: InstrumentRepository = InstrumentMonitoring.repository(application)
    /**
     * Device ids waiting to be reconnected. restoreRememberedAssignments and
     * reconnectAppliedDevices add to it, and requestPendingReconnects removes ids as it connects
     * them.
     */
    private val pendingReconnects = mutableSetOf<String>()
    /**
     * Per-bar L/D readings table; captureBar, the bar row editors and archiveBearingSession (via
     * snapshot()) all work on this one instance.
     */
    val barTable = BarReadingTable()
    // 크랭크 읽기 행 키별 입력값(행 기본값으로 시작)
    val crankReadings = Crank.readingRows.associate { it.key to mutableStateListOf(*it.defaults.toTypedArray()) }
    // debuggable 빌드 여부
    private val debugBuild = application.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0

    // 탭/전역 UI
    var screen by mutableStateOf(Screen.OVERVIEW); private set
    /**
     * Current Setup tab; showSetupTab is the path that also resets scroll.
     */
    var setupTab by mutableStateOf(SetupTab.CONDITIONS)
    var reportTab by mutableStateOf(ReportTab.SUMMARY)
    /**
     * Only changes matter: showScreen and showSetupTab each add one, so observers can scroll back
     * to the top on every screen or tab switch.
     */
    var scrollResetSignal by mutableIntStateOf(0); private set
    /**
     * Graph shown full screen, or null for none; navigate and openPdf both clear it.
     */
    var graphFullscreen by mutableStateOf<GraphKind?>(null)
    /**
     * Non-null while a PDF preview is open; savePdf does nothing when it is null.
     */
    var pdfPreview by mutableStateOf<PdfDoc?>(null); private set
    var pdfPage by mutableIntStateOf(0)
    /**
     * Status line for the PDF preview, set by savePdf and onExported and cleared by openPdf.
     */
    var pdfStatusOverride by mutableStateOf<String?>(null); private set
    // Export requests are emitted here and collected by the UI
    private val _exports = MutableSharedFlow<ExportRequest>(extraBufferCapacity = 4)
    /**
     * Callers use tryEmit, so emitting never suspends; the extra buffer of four lets a collector
     * fall that many requests behind.
     */
    val exports: SharedFlow<ExportRequest> = _exports
    /**
     * Visibility of the new-test confirmation; confirmNewTest hides it before checking anything.
     */
    var newTestDialog by mutableStateOf(false)
    /**
     * Pending delete confirmation for the current test, or null when none is shown.
     */
    var resetDialog by mutableStateOf<ResetDialog?>(null)
    /**
     * Message text of the bearing switch warning; a non-null value shows the dialog and
     * confirmBearingSwitch sets it back to null.
     */
    var bearingSwitchDialog by mutableStateOf<String?>(null)

    // 측정조건
    var testIdText by mutableStateOf("")
    /**
     * Used by makeTestRecord and syncActiveTestMetadata; a blank value becomes "PROJECT" in the
     * test id.
     */
    var projectText by mutableStateOf("H2678")
    var workerText by mutableStateOf("홍길동")
    /**
     * Changed only through changeShipType, which rebuilds the bearing list from the type's
     * template.
     */
    var shipType by mutableStateOf(ShipType.LNGC); private set
    /**
     * True while the custom ship panel is open; choosing CUSTOM only opens it and does not change
     * shipType.
     */
    var customShipVisible by mutableStateOf(false); private set
    /**
     * Free text for the custom ship panel; changeShipType clears it when a template type is
     * applied.
     */
    var customShipText by mutableStateOf("")
    /**
     * Order matters: restoreRememberedAssignments pairs remembered gauges with bearings by index,
     * and selectDefaultMeasurementBearing falls back to the last entry.
     */
    val bearings = mutableStateListOf<Bearing>()
    /**
     * Bearing highlighted in Setup; the reorder and remove actions work on it.
     */
    var setupSelectedId by mutableStateOf<Long?>(null); private set
    /**
     * Bearing whose name is being edited; renameBearing clears it first, whatever the outcome.
     */
    var renamingBearingId by mutableStateOf<Long?>(null)

    /**
     * Parsed by applyBearingCount and rewritten with the real list size after every change to the
     * bearing list.
     */
    var bearingCountText by mutableStateOf("6")
    /**
     * Custom detail line for mappingStatus. Every assignment or connection change resets it to
     * null so the default text comes back.
     */
    var rescanDetail by mutableStateOf<String?>(null); private set

    // 압력계
    var gaugeFocusBearingId by mutableStateOf<Long?>(null); private set

    /**
     * Bearing whose condition inputs (factor, target, range, offset) are edited;
     * selectMeasurementBearing sets it and syncConditionInputs loads its values.
     */
    var selectedBearingId by mutableStateOf<Long?>(null); private set

    /**
     * Bearing chosen for the next measurement; beginSelectedBearingMeasurement copies it into
     * activeBearingId.
     */
    var pendingBearingId by mutableStateOf<Long?>(null); private set

    /**
     * Bearing being measured. sessionRunning needs it to be non-null as well as a phase other than
     * ENDED.
     */
    var activeBearingId by mutableStateOf<Long?>(null); private set

    /**
     * Changed only through changeRamType, which also overwrites effectiveAreaText with the type's
     * area.
     */
    var ramType by mutableStateOf(RamType.RAM50); private set
    var customRamVisible by mutableStateOf(false); private set
    /**
     * Free text for the custom ram panel; a template ram choice clears it.
     */
    var customRamText by mutableStateOf("")
    /**
     * Raw area text; the area getter parses it and yields NaN when it is not a number.
     */
    var effectiveAreaText by mutableStateOf("70.85"); private set

    /**
     * Display unit only. Samples, peakPressureBar and common end values stay in bar and are
     * converted by pressureUnit.text when shown.
     */
    var pressureUnit by mutableStateOf(PressureUnit.BAR); private set
    /**
     * Text mirrors of the selected bearing's factor, target and range. They change only through
     * the on*Input handlers and syncConditionInputs.
     */
    var factorText by mutableStateOf(""); private set
    var targetText by mutableStateOf(""); private set
    var minText by mutableStateOf(""); private set
    var maxText by mutableStateOf(""); private set
    /**
     * Error highlights. They turn on only when the matching show*Error call is asked to show and
     * finds a message.
     */
    var factorInvalid by mutableStateOf(false); private set
    var targetInvalid by mutableStateOf(false); private set
    var rangeInvalid by mutableStateOf(false); private set
    /**
     * Whether the gauge offset editor is expanded; nothing else in this class reads it.
     */
    var gaugeOffsetOpen by mutableStateOf(false)

    /**
     * Holds only the magnitude; the sign lives in offsetDirection.
     */
    var offsetText by mutableStateOf("")

    /**
     * Either 1 or -1, applied to the magnitude in applyGaugeOffset.
     */
    var offsetDirection by mutableStateOf(1); private set

    /**
     * Last sign chosen per gauge id. A zero offset has no sign of its own, so without this a gauge
     * set to 0 with the minus sign chosen would come back with the plus sign.
     */
    private val gaugeOffsetDirections = mutableMapOf<String, Int>()

    /**
     * Signed offset per gauge id. It is persisted, applied to live readings, and frozen into
     * deviceSnapshot when a measurement starts.
     */
    val gaugeOffsets = mutableStateMapOf<String, Double>()

    // 측정 기록
    var measurePhase by mutableStateOf(MeasurePhase.ENDED); private set
    /**
     * Samples of the current run only; resetMeasurementSession clears them, while archived copies
     * stay in sessions.
     */
    val records = mutableStateListOf<Sample>()
    /**
     * Frozen at measurement start: bearing name, gauge id, pressure module id, area, bearing
     * condition and gauge offset. Later edits to the bearing or offsets do not change a running or
     * just-finished record.
     */
    var deviceSnapshot by mutableStateOf<DeviceSnapshot?>(null); private set
    /**
     * Last pressure and offset-applied displacement. Each value is kept until a newer reading
     * arrives.
     */
    var live by mutableStateOf(LiveReading(0.0, 0.0)); private set

    /**
     * Tells the UI whether each live value is current. pressure needs the module to be connected
     * and receiving; displacement needs a gauge reading in the latest update.
     */
    var liveReceived by mutableStateOf(LiveReceived(false, false)); private set
    /**
     * Highest sample pressure of the run, reset to 0 by resetMeasurementSession.
     */
    var peakPressureBar by mutableDoubleStateOf(0.0); private set

    /**
     * Analysis points per phase, numbered from step 1 in arrival order; appendAnalysisSample
     * chooses the list by the sample's phase.
     */
    val liftingPoints = mutableStateListOf<AnalysisPoint>()
    /**
     * Lowering counterpart of liftingPoints; it is filled only while measurePhase is LOWERING.
     */
    val loweringPoints = mutableStateListOf<AnalysisPoint>()
    /**
     * Running fit accumulators per phase. They are fed only by points with positive displacement,
     * so zero or negative readings never shape the fitted line.
     */
    var stats = PhasePair(AnalysisStats(), AnalysisStats()); private set
    /**
     * First and latest positive-displacement point per phase; it is reset with the graph and
     * updated only in appendAnalysisSample.
     */
    private var autoFit = PhasePair<Pair<AnalysisPoint, AnalysisPoint>?>(null, null)
    /**
     * Last step shown per phase, or null for all points; set from the common end pressure and used
     * only for display.
     */
    var displayEndSteps by mutableStateOf(PhasePair<Int?>(null, null)); private set
    /**
     * Analysis line per phase. It is refitted automatically unless the phase is listed in
     * manualSlopes.
     */
    var slopes by mutableStateOf(PhasePair<SlopeLine?>(null, null)); private set
    /**
     * Phases whose line the worker has dragged; recalculateAnalysisLine leaves these alone.
     */
    var manualSlopes by mutableStateOf(emptySet<Phase>()); private set
    /**
     * True only after saveAnalysis found both lines and valid conditions. Any new sample, drag or
     * condition change sets it back to false.
     */
    var finalApplied by mutableStateOf(false); private set

    /**
     * Common end pressure in bar chosen for display, or null for the full record.
     */
    var sharedEndPressure by mutableStateOf<Double?>(null); private set
    /**
     * True while the next graph tap should pick the common end; pickCommonEnd acts only then.
     */
    var selectingCommonEnd by mutableStateOf(false); private set
    /**
     * Whether the common end marker is drawn, either during selection or once a pressure is set.
     */
    var commonEndVisible by mutableStateOf(false); private set
    /**
     * Marker position in bar; changed by toggleCommonEndSelection and applyCommonEndPressure.
     */
    var commonEndBar by mutableDoubleStateOf(400.0); private set

    /**
     * Graph axes. They widen as points arrive and are rebuilt by resetLiveAnalysisGraph.
     */
    var analysisAxes by mutableStateOf(AnalysisAxes()); private set

    // 스텝 패널
    var rangeStatus by mutableStateOf("")
        /**
         * Status line of the analysis panel, changed only by the slope, common end, restore and
         * save actions.
         */
        private set
    /**
     * Status line of the bar table; measurement phase changes and bar table actions overwrite it.
     */
    var barStatus by mutableStateOf("L값은 가압 시, D값은 감압 시 자동 기록되며 직접 수정할 수 있습니다.")
        private set
    /**
     * Input for a custom bar row; addBarRow clears it only when the table reports the row as
     * taken.
     */
    var customBarText by mutableStateOf("")

    // 보정 기록
    var correctionWorker by mutableStateOf("홍길동"); private set
    /**
     * Correction log of the current run. saveAnalysis adds to it after a manual slope change and
     * archiveBearingSession copies it into the session.
     */
    val corrections = mutableStateListOf<CorrectionEvent>()

    // 그래프 zoom
    val analysisZoom = ZoomState(264.0, 192.0)
    /**
     * Zoom state of the SAG graph; analysisZoom, for the analysis graph, is the one read when the
     * common end marker is placed.
     */
    val sagZoom = ZoomState(412.0, 142.0)

    // 세션
    var activeTest by mutableStateOf(TestRecord(0, "", true, "", "", "1차", 0, 0L, emptyList())); private set
    /**
     * History of runs and saves. An archive without force keeps one "RUN-" entry per run and
     * overwrites it; a forced save adds a new "SAVE-" entry.
     */
    val sessions = mutableStateListOf<Session>()
    /**
     * Only sessions saved through saveAnalysis. The report, the summary and the CSV export read
     * these, and deleting the current test's history leaves them in place.
     */
    val reportSnapshots = mutableStateListOf<Session>()
    /**
     * Session open on the Data screen; dataSession falls back to the live or last session when it
     * matches nothing.
     */
    var selectedDataSessionId by mutableStateOf<String?>(null); private set
    /**
     * Selected record row on the Data screen; every session or view switch resets it to null.
     */
    var selectedDataRecordIndex by mutableStateOf<Int?>(null)
    /**
     * Data screen view mode; navigating to DATA or opening a session sets it back to SELECTED.
     */
    var historyView by mutableStateOf(HistoryView.SELECTED); private set
    /**
     * Report decision. onReportShown fills it from the saved final result or from failures, and
     * changeRemeasure records a manual choice.
     */
    var remeasureDecision by mutableStateOf(RemeasureDecision.NOT_REQUIRED); private set
    /**
     * Reason text; finalDirty and saveFinalResult use it only when the decision is REQUIRED.
     */
    var remeasureReason by mutableStateOf(""); private set
    /**
     * Opinion text; saveFinalResult needs it to be non-blank and stores it trimmed.
     */
    var finalOpinion by mutableStateOf(""); private set

    // 보고서 status
    var reportStatusOverride by mutableStateOf<ToneText?>(null); private set
    /**
     * True once the report fields were edited after the last save or first view; while true,
     * onReportShown stops restoring the saved decision.
     */
    var reportEdited by mutableStateOf(false); private set

    /**
     * Request to focus a report field; its serial makes repeated requests for the same field
     * distinct values.
     */
    var reportFocus by mutableStateOf<ReportFocus?>(null); private set

    // 새그·크랭크 읽기 값(기본값으로 시작)
    val sagPreferred = mutableStateListOf(*Sag.preferredDefaults.toTypedArray())
    /**
     * Exhaust-side SAG readings, compared with sagPreferred and sagMan by sagResult; restore
     * accepts saved lists only when they have exactly 7 entries.
     */
    val sagExhaust = mutableStateListOf(*Sag.exhaustDefaults.toTypedArray())
    /**
     * Manoeuvring-side SAG readings; like sagExhaust, resetSagReferences leaves them unchanged.
     */
    val sagMan = mutableStateListOf(*Sag.manDefaults.toTypedArray())
    /**
     * Crank minimum values; restore copies saved ones only when there are exactly 6.
     */
    val crankMin = mutableStateListOf(*Crank.minDefaults.toTypedArray())
    /**
     * Crank maximum values, kept to 6 entries like crankMin.
     */
    val crankMax = mutableStateListOf(*Crank.maxDefaults.toTypedArray())

    /**
     * Set when a slope drag ends. saveAnalysis then requires a correction worker and logs a
     * correction event, and a reset or save clears it.
     */
    private var hasManualChange = false

    /**
     * Source of bearing ids. It only increases and is persisted, so ids made after a restore do
     * not repeat saved ones.
     */
    var bearingSerial = 0L
        private set

    /**
     * Last error reported by the instrument repository; it is set at startup and can be written
     * from elsewhere in the module.
     */
    var lastInstrumentError: String? = null
        internal set

    /**
     * Incremented for each new test record; the value becomes the test key and the two-digit
     * suffix of the auto id.
     */
    var testSerial = 0; private set

    /**
     * Makes sure the debug-build entry notice appears at most once per ViewModel; it is not
     * persisted.
     */
    var debugEntryNoticeShown = false
        private set

    /**
     * Pending debounced save; every requestSave cancels the previous one.
     */
    private var saveJob: Job? = null

    // 아직 저장본으로 닫히지 않은 진행 중 Session의 id
    private var currentSessionId: String? = null
    /**
     * Key of the test whose report fields were last set up. A different key makes onReportShown
     * reload them from that test's saved result.
     */
    private var lastReportViewKey: Int? = null
    /**
     * Number of lifting starts in this test; it gives the round label and the stored
     * measurementCount.
     */
    private var measurementStartCount = 0
    /**
     * True once the worker picked a decision by hand, so onReportShown stops choosing it from
     * failures.
     */
    private var remeasureTouched = false
    /**
     * Only increases, so each focus request differs from the last even for the same field.
     */
    private var reportFocusSerial = 0
    /**
     * Run segment number: 1 when lifting starts, increased by one when lowering starts, and copied
     * into every sample and point.
     */
    private var segment = 0
    /**
     * Suffix counter that keeps session ids unique even when two are made in the same millisecond.
     */
    private var sessionSerial = 0
    /**
     * Gauge id and request time of an unconfirmed zero command, or null when no command is
     * waiting.
     */
    private var zeroRequest: Pair<String, Long>? = null
    /**
     * Three-second watchdog for zeroRequest, cancelled on confirmation or on a new request.
     */
    private var zeroTimeout: Job? = null

    /**
     * Only pressure samples with a timestamp strictly greater than this are consumed; init must
     * assign it before onInstrumentReadings reads it.
     */
    private var lastPressureAt: Long

    /**
     * Order matters: bearings must exist (restored or from the template) before remembered
     * assignments are matched by index and a default bearing is chosen, and lastPressureAt must be
     * set before the first onInstrumentReadings.
     */
    init {
        // Null means nothing was stored, and the app starts from the LNGC template.
        val snapshot = store.load()
        if (snapshot != null) {
            restore(snapshot)
        } else {
            freshStart()
        }
        // Copied before the collector starts, so the status functions called during init already
        // see the current devices.
        devices.instruments = instruments.state.value
        lastInstrumentError = instruments.state.value.error
        restoreRememberedAssignments()
        selectDefaultMeasurementBearing()
        // 마지막 압력 수신 시각: 이미 받은 샘플의 최신 타임스탬프 - 1
        lastPressureAt = (instruments.state.value.devices
            .flatMap { it.pressureSamples }
            .maxOfOrNull { it.timestamp } ?: 1L) - 1L
        // Fills live and liveReceived right away instead of waiting for the next instrument
        // update.
        onInstrumentReadings()
        // Hands every later instrument state update to InstrumentStateCollector; the collection
        // stops when viewModelScope is cancelled.
        viewModelScope.launch {
            instruments.state.collect(InstrumentStateCollector(this@ShaftViewModel))
        }
    }

    /**
     * Used when nothing is stored. The LNGC template must be non-null and non-empty for the !! and
     * first() calls.
     */
    private fun freshStart() {
        // Ids come from bearingSerial, so template bearings get 1, 2, 3 and so on on a fresh
        // install.
        bearings += ShipType.LNGC.template!!.map { Bearing(id = ++bearingSerial, position = it, reactionMode = defaultReactionMode(it)) }
        setupSelectedId = bearings.first().id
        activeTest = makeTestRecord()
        testIdText = activeTest.id
        // Sets up the default bar rows before any capture is made.
        barTable.ensureDefaults(0.0)
    }

    // --- Computed properties ---

    fun bearing(id: Long?): Bearing? = bearings.firstOrNull { it.id == id }

    /**
     * Ids are looked up in the current list each time, so a removed bearing reads as null and no
     * stale object is kept.
     */
    val activeBearing get() = bearing(activeBearingId)
    val pendingBearing get() = bearing(pendingBearingId)

    /**
     * Bearing being edited; the condition input handlers return early while it is null.
     */
    val selectedBearing get() = bearing(selectedBearingId)
    /**
     * Bearing highlighted in Setup; applyBearingCount picks a new one when this resolves to null.
     */
    val setupSelected get() = bearing(setupSelectedId)

    /**
     * ENDED is also the starting phase, so "finished" includes "never started".
     */
    val measurementFinished get() = measurePhase == MeasurePhase.ENDED
    /**
     * Many actions refuse while this is true: setup changes, device changes, bearing selection,
     * new test and delete.
     */
    fun sessionRunning() = activeBearingId != null && !measurementFinished

    /**
     * NaN flows into the outcome and the device snapshot when the area text cannot be parsed.
     */
    val area get() = effectiveAreaText.trim().toDoubleOrNull() ?: Double.NaN

    /**
     * Gives at least round 1, so a test with no measurements yet still reads "1차".
     */
    private fun roundLabel() = "${max(1, measurementStartCount)}차"

    /**
     * Copies the current state of every bearing, in list order, for summaries, test records and
     * persistence.
     */
    fun bearingSnapshots() = bearings.map { it.snapshot() }

    /**
     * Judges the bearings against the saved report snapshots only, not against RUN sessions.
     */
    fun testSummary() = summaryFor(bearingSnapshots(), reportSnapshots.toList())

    /**
     * Uses the frozen condition and area only when records exist. Otherwise it uses the live
     * bearing and current area, so it shows a result before any recording.
     */
    fun analysisOutcome(): AnalysisOutcome {
        val snapshot = deviceSnapshot?.takeIf { records.isNotEmpty() }
        val bearingSnapshot = snapshot?.condition ?: activeBearing?.snapshot()
        return computeAnalysisOutcome(slopes, bearingSnapshot, snapshot?.area ?: area, finalApplied)
    }

    /**
     * Done means a final result exists and the report fields still match it.
     */
    val finalButtonDone get() =
        activeTest.final != null && !finalDirty()

    /**
     * Checked in order: a saved result wins over manual correction, which wins over automatic
     * lines; with no line at all it shows waiting.
     */
    fun analysisMethodText(): String = when {
        finalApplied -> "분석 결과 저장됨"
        manualSlopes.isNotEmpty() -> "수신값 기반 · 작업자 보정"
        slopes.lifting != null || slopes.lowering != null -> "수신값 기반 잠정선"
        else -> "수신값 대기"
    }

    /**
     * Falls back to the full-record label when no common end is set.
     */
    fun commonEndText(): String {
        return sharedEndPressure?.let { pressureUnit.text(it, 1) } ?: "전체 기록"
    }

    /**
     * Example: 12 lifting points with an end step of 8 give "L Step 01~Step 08"; without an end
     * step they give "Step 12".
     */
    fun displayedRangeText(): String {
        // Step range of one phase, capped at the displayed end step when one is set
        fun range(points: List<AnalysisPoint>, phase: Phase, prefix: String): String {
            return if (points.isNotEmpty()) {
                val end = displayEndSteps[phase] ?: points.size
                "$prefix Step 01~Step ${Fmt.pad2(end)}"
            } else "$prefix 수신 대기"
        }
        return "${commonEndText()} · ${range(liftingPoints, Phase.LIFTING, "L")} · ${range(loweringPoints, Phase.LOWERING, "D")}"
    }

    /**
     * Empty only when nothing is recorded and no phase is running, so an idle screen shows no
     * round.
     */
    fun roundPrefix(): String = if (records.isEmpty() && measurementFinished) "" else "${activeTest.round} · "

    /**
     * Shows the phase label, or the gauge-waiting text while the displacement is not current,
     * along with the test id and the record count.
     */
    fun phaseStatusText(): String {
        val phaseLabel = if (measurementFinished) "데이터 측정 대기·종료" else if (!liveReceived.displacement) "디지털 게이지 수신값 대기" else "${if (measurePhase == MeasurePhase.LIFTING) "Lifting" else "Lowering"} 기록 중"
        return "${activeTest.id} · ${roundPrefix()}$phaseLabel · 수신 기록 ${records.size}개"
    }

    /**
     * Prefers the ids frozen in the snapshot over the current first module and the bearing's
     * gauge, so the text names the devices actually recorded.
     */
    fun deviceContextText(): String {
        return activeBearing?.let { bearing ->
            val snapshot = deviceSnapshot
            val pressure = devices.label(snapshot?.pressureId ?: devices.activeModuleIds.firstOrNull()).ifEmpty { "미연결" }
            val gauge = devices.label(snapshot?.gaugeId ?: bearing.gaugeId).ifEmpty { "미지정" }
            "공통 압력계 $pressure · 디지털 게이지 $gauge"
        } ?: "베어링을 선택하면 지정된 게이지의 변위만 기록합니다."
    }

    // --- Navigation & notices ---

    fun navigate(target: Screen) {
        notices.clear()
        graphFullscreen = null
        closePdf()

        // Setup and bearing selection are locked while recording, so assignments cannot change
        // under a running session.
        if (sessionRunning() && target in setOf(Screen.SETUP, Screen.BEARING_SELECT)) {
            notices.show("데이터 측정 종료 후 베어링이나 장치 설정을 변경해 주세요.", field = "devices")
            return
        }
        // requireTargetReactions may itself navigate to BEARING_SELECT; that target skips this
        // branch, so the calls cannot loop.
        if (target == Screen.MEASURE) {
            if (!requireTargetReactions()) return
            val issue = entryDeviceError(activeBearing)
            if (issue.isNotEmpty()) {
                notices.show(issue, field = "devices")
                return
            }
        }
        // Keeps the pending bearing if there is one, else picks the last bearing.
        if (target == Screen.BEARING_SELECT) {
            selectDefaultMeasurementBearing(force = false)
        }
        // Opening Data from navigation always starts on the selected view with no record row
        // chosen.
        if (target == Screen.DATA) {
            historyView = HistoryView.SELECTED
            selectedDataRecordIndex = null
        }
        // Report fields are set up before the screen shows, so the decision and texts are current
        // on first draw.
        if (target == Screen.REPORT) onReportShown()
        showScreen(target)
    }

    /**
     * The only place screen changes; it also bumps the scroll signal.
     */
    private fun showScreen(target: Screen) {
        screen = target
        scrollResetSignal += 1
    }

    /**
     * Also bumps the scroll signal, like showScreen.
     */
    fun showSetupTab(tab: SetupTab) {
        setupTab = tab
        scrollResetSignal += 1
    }

    // --- Session lifecycle ---

    fun requestNewTest() {
        // Refuses while recording, so a running session is never dropped by a new test.
        if (sessionRunning()) { notices.show("현재 데이터 측정을 종료한 후 새 시험을 시작해 주세요.", field = "devices"); return }
        newTestDialog = true
    }

    /**
     * Checks sessionRunning again, because recording may have started while the dialog was open.
     */
    fun confirmNewTest() {
        newTestDialog = false
        if (sessionRunning()) { notices.show("현재 데이터 측정을 종료한 후 새 시험을 시작해 주세요.", field = "devices"); return }
        // Both the history and the report snapshots go, unlike confirmDeleteCurrentTest, which
        // keeps the snapshots.
        sessions.clear()
        reportSnapshots.clear()
        // Reset before makeTestRecord so the new record's round label reads round 1.
        measurementStartCount = 0
        activeTest = makeTestRecord()
        testIdText = activeTest.id
        // Clears records, the graph and the bar captures, but leaves deviceSnapshot for the
        // explicit null below.
        resetMeasurementSession()
        measurePhase = MeasurePhase.ENDED
        activeBearingId = null
        deviceSnapshot = null
        lastReportViewKey = null
        reportStatusOverride = null
        // navigate runs before showSetupTab, so the Conditions tab is chosen after the screen
        // switch and its notice clearing.
        navigate(Screen.SETUP)
        showSetupTab(SetupTab.CONDITIONS)
        // Persists the cleared history and the new test record.
        requestSave()
    }

    /**
     * Selects the session before navigating. navigate(DATA) resets the view and row again but
     * keeps the selected session.
     */
    fun openSession(session: Session) {
        selectedDataSessionId = session.id
        selectedDataRecordIndex = null
        historyView = HistoryView.SELECTED
        navigate(Screen.DATA)
    }

    /**
     * Builds the id as project, compact start date and a two-digit serial; with project "P" and
     * serial 3 it reads P-<date>-03. The record starts with 0 measurements and a copy of the
     * bearings.
     */
    private fun makeTestRecord(): TestRecord {
        val start = System.currentTimeMillis(); val project = projectText.trim().ifEmpty { "PROJECT" }; val number = ++testSerial
        return TestRecord(key = number, id = "$project-${Fmt.compactDate(start)}-${Fmt.pad2(number)}", idAuto = true, project = project, worker = workerText.trim(), round = roundLabel(), 0, startedAt = start, bearings = bearingSnapshots())
    }

    /**
     * An auto id is rebuilt when the project changes, keeping its original date and key. A typed
     * id that differs from the current one replaces it and sets idAuto to false, so later project
     * changes leave it alone.
     */
    fun syncActiveTestMetadata() {
        val project = projectText.trim().ifEmpty { "PROJECT" }
        var test = activeTest
        if (test.idAuto && project != test.project) {
            test = test.copy(id = "$project-${Fmt.compactDate(test.startedAt)}-${Fmt.pad2(test.key)}")
            testIdText = test.id
        }
        test = test.copy(project = project, worker = workerText.trim(), round = roundLabel())
        val requestedId = testIdText.trim()
        // Example: the auto id "A-<date>-01" edited to "T1" becomes id T1 with idAuto false.
        if (requestedId.isNotEmpty() && requestedId != test.id) test = test.copy(id = requestedId, idAuto = false)
        activeTest = test
        testIdText = test.id
        requestSave()
    }

    // --- Bearing management ---

    fun changeShipType(type: ShipType) {
        // CUSTOM only opens the custom panel; bearings and ship type stay as they were.
        if (type == ShipType.CUSTOM) { customShipVisible = true; return }
        // Choosing the current type again with the panel closed is a no-op, so the bearings are
        // not rebuilt.
        if (type == shipType && !customShipVisible) return
        shipType = type
        customShipVisible = false

        // The running records are archived as a RUN session before the bearings are replaced, and
        // stored final flags are then cleared for the whole test.
        archiveBearingSession()
        invalidateStoredResults()

        activeBearingId = null
        pendingBearingId = null
        deviceSnapshot = null
        records.clear()
        currentSessionId = null
        // The graph and bar captures go with the records, since they describe the old bearing set.
        resetLiveAnalysisGraph()
        resetBarCaptures()
        customShipText = ""
        bearings.clear()
        // Non-custom types must have a template, hence the !!; the new bearings get new ids, so
        // old gauge assignments no longer match them.
        bearings += type.template!!.map { Bearing(id = ++bearingSerial, position = it, reactionMode = defaultReactionMode(it)) }
        setupSelectedId = bearings.first().id
        bearingCountText = bearings.size.toString()

        // The new bearing list has no pending bearing, so the last bearing becomes pending and, as
        // no bearing is active, active as well.
        selectDefaultMeasurementBearing()
        resetSagReferences()
        notices.show("베어링 구성이 변경되었습니다. 게이지를 다시 지정해 주세요. SAG 기준값도 공통 예시값으로 초기화되었습니다.", field = "devices")
        requestSave()
    }

    /**
     * Closes the panel without applying anything.
     */
    fun closeCustomShip() { customShipVisible = false }

    /**
     * Clears every notice group, including validation messages about the previously selected
     * bearing.
     */
    fun selectSetupBearing(bearing: Bearing) { setupSelectedId = bearing.id; notices.clear() }

    /**
     * A null, blank or unchanged name does nothing. Sessions of the current test are matched by
     * the old name and renamed, so their history stays linked; other tests and reportSnapshots
     * keep the old name.
     */
    fun renameBearing(bearing: Bearing, name: String?) {
        renamingBearingId = null
        val trimmed = name?.trim().orEmpty()
        if (name == null || trimmed.isEmpty() || trimmed == bearing.position) return

        val oldPosition = bearing.position
        bearing.position = trimmed
        replaceSessions(sessions) { session ->
            if (session.testKey == activeTest.key && session.bearingName == oldPosition) {
                session.copy(bearingName = trimmed, condition = session.condition.copy(position = trimmed))
            } else session
        }
        // The snapshot is renamed only when it recorded the old name; otherwise it is left as it
        // was.
        deviceSnapshot = deviceSnapshot?.takeIf { it.bearingName == oldPosition }?.copy(bearingName = trimmed) ?: deviceSnapshot
        requestSave()
    }

    /**
     * Parses through Double and then truncates, so "3.7" gives 3. Unparseable text gives 1, and
     * the result is kept between 1 and 20, so "25" gives 20.
     */
    fun applyBearingCount() {
        invalidateStoredResults()
        val count = bearingCountText.trim().toDoubleOrNull()?.toInt() ?: 1
        val target = count.coerceIn(1, 20)
        // New bearings are named by position ("Bearing 7") with PERCENT mode, and removal always
        // takes bearings from the end.
        while (bearings.size < target) bearings += Bearing(id = ++bearingSerial, position = "Bearing ${bearings.size + 1}", reactionMode = ReactionMode.PERCENT)
        while (bearings.size > target) bearings.removeAt(bearings.lastIndex)
        // A removed selection moves to the last remaining bearing.
        if (setupSelected == null) setupSelectedId = bearings.last().id
        bearingCountText = bearings.size.toString()
        requestSave()
    }

    /**
     * Index 0 (already first) or -1 (nothing selected) leaves the order unchanged.
     */
    fun moveSelectedForward() {
        val index = bearings.indexOfFirst { it.id == setupSelectedId }
        if (index <= 0) return
        bearings.add(index - 1, bearings.removeAt(index))
        requestSave()
    }

    /**
     * Moves only when the selection exists and is not already last.
     */
    fun moveSelectedAft() {
        val index = bearings.indexOfFirst { it.id == setupSelectedId }
        if (index >= 0 && index < bearings.lastIndex) {
            bearings.add(index + 1, bearings.removeAt(index))
            requestSave()
        }
    }

    /**
     * The last remaining bearing is never removed.
     */
    fun removeSelectedBearing() {
        if (bearings.size == 1) return
        invalidateStoredResults()
        val removedIndex = bearings.indexOfFirst { it.id == setupSelectedId }
        if (removedIndex < 0) return
        bearings.removeAt(removedIndex)
        // The selection stays at the same index, or moves to the new last bearing; removing index
        // 2 of 3 selects index 1.
        setupSelectedId = bearings[minOf(removedIndex, bearings.lastIndex)].id
        bearingCountText = bearings.size.toString()
        requestSave()
    }

    /**
     * Records the choice only; completeSetup applies it through applyDeviceConnections.
     */
    fun changePressureModule(id: String) {
        if (sessionRunning()) {
            notices.show("측정 종료 후 압력계를 변경해 주세요.", "devices")
            return
        }
        devices.mappedPressureId = id
        rescanDetail = null
    }

    /**
     * An empty id clears the assignment. A non-empty id already used by another bearing (compared
     * by reference) is refused.
     */
    fun assignGauge(bearing: Bearing, gaugeId: String) {
        if (sessionRunning()) {
            notices.show("측정 중에는 변경할 수 없으며 같은 게이지를 중복 지정할 수 없습니다.", "devices")
            return
        }
        // The same message is used here and for the running case.
        if (gaugeId.isNotEmpty() && bearings.any { it !== bearing && it.gaugeId == gaugeId }) {
            notices.show("측정 중에는 변경할 수 없으며 같은 게이지를 중복 지정할 수 없습니다.", "devices")
            return
        }
        bearing.gaugeId = gaugeId
        if (gaugeFocusBearingId == bearing.id) gaugeFocusBearingId = null
        rescanDetail = null
    }

    /**
     * Does nothing while recording or when a scan is already in progress.
     */
    fun scanDevices() {
        if (!sessionRunning() && !devices.instruments.scanning) instruments.startScan()
    }

    /**
     * Reconnects applied devices before scanning. The detail text depends on the release state:
     * all released, some released, nothing applied, or normal.
     */
    fun rescanModules() {
        if (sessionRunning()) {
            notices.show("측정 종료 후 장치를 검색해 주세요.", "devices")
            return
        }
        showSetupTab(SetupTab.DEVICES)
        reconnectAppliedDevices()
        instruments.startScan()
        rescanDetail =
            if (devices.allReleased) {
                "검색 완료 · 연결 해제 상태 유지 · 설정완료로 다시 연결"
            } else if (devices.releasedIds.isNotEmpty()) {
                "검색 완료 · 개별 해제 장치는 해당 목록에서 다시 연결"
            } else if (devices.activeModuleIds.isEmpty()) {
                "검색 완료 · 장치 지정 후 설정완료로 연결"
            } else {
                "검색 완료 · 이전 연결 장치 자동 재연결 · 새 장치는 지정 후 설정완료"
            }
    }

    /**
     * Queues only applied devices that are disconnected and were not released one by one, so a
     * gauge the worker disconnected stays disconnected.
     */
    private fun reconnectAppliedDevices() {
        pendingReconnects +=
            devices.activeModuleIds.filter { id ->
                !devices.describe(id).connected && !devices.isReleased(id)
            }
        requestPendingReconnects()
    }

    /**
     * Offered only when idle and something is monitored or connected.
     */
    val canDisconnectAll: Boolean
        get() =
            !sessionRunning() &&
                (devices.instruments.monitoredCount > 0 ||
                    devices.activeModuleIds.any { devices.describe(it).connected })

    /**
     * Disconnects both the repository's targets and the applied ids. remembered is cleared so no
     * assignment is restored at the next start, and releasedIds is cleared because allReleased
     * covers every device.
     */
    fun disconnectAllDevices() {
        if (sessionRunning()) {
            notices.show("현재 측정을 종료한 후 연결을 해제해 주세요.", "devices")
            return
        }
        pendingReconnects.clear()
        (instruments.targets + devices.activeModuleIds).forEach(instruments::disconnect)
        devices.remembered = null
        // allReleased is set only when modules were applied; with nothing applied there is nothing
        // to mark as released.
        devices.allReleased = devices.activeModuleIds.isNotEmpty()
        devices.releasedIds.clear()
        rescanDetail = null
        notices.clear("devices")
        requestSave()
    }

    /**
     * Returns null (no toggle shown) unless the bearing's mapping is applied, the devices are not
     * all released and a remembered connection exists. It offers reconnect only for a released
     * gauge that is neither connected nor connecting.
     */
    fun gaugeConnectionToggleLabel(bearing: Bearing): String? {
        if (!mappingIsApplied(bearing) || devices.allReleased || devices.remembered == null) return null
        val status = devices.describe(bearing.gaugeId)
        return if (!status.connected && !status.connecting && devices.isReleased(bearing.gaugeId)) {
            "이 게이지 다시 연결"
        } else {
            "이 게이지 연결 해제"
        }
    }

    /**
     * The action depends on the label, so the disconnect text compared below must stay the same as
     * the one returned above.
     */
    fun toggleGaugeConnection(bearing: Bearing) {
        val label = gaugeConnectionToggleLabel(bearing) ?: return
        if (sessionRunning()) {
            notices.show("현재 측정을 종료한 후 연결을 해제해 주세요.", "devices")
            return
        }
        val id = bearing.gaugeId
        if (label == "이 게이지 연결 해제") {
            pendingReconnects.remove(id)
            instruments.disconnect(id)
            // Adds the id only if absent, so releasedIds holds each id at most once.
            if (id !in devices.releasedIds) devices.releasedIds.add(id)
        } else {
            // Reconnecting needs the gauge to have been detected by a scan.
            if (!devices.describe(id).detected) {
                notices.show("해당 디지털 게이지가 감지되지 않습니다. 전원과 통신 범위를 확인해 주세요.", "devices")
                return
            }
            devices.releasedIds.remove(id)
            InstrumentMonitoring.connect(getApplication(), id)
        }
        // Stores the released list in the remembered connection, so individual releases survive a
        // restart.
        devices.remembered = devices.remembered?.copy(disconnectedIds = devices.releasedIds.toList())
        rescanDetail = null
        requestSave()
    }

    // Only devices whose model is already known are reconnected; the others stay pending.
    internal fun requestPendingReconnects() {
        if (pendingReconnects.isEmpty() || !instruments.hasConnectionPermission()) return
        val ready =
            pendingReconnects.filter { id -> (devices.device(id)?.model?.capacity ?: 0) > 0 }
        pendingReconnects.removeAll(ready.toSet())
        ready.forEach { InstrumentMonitoring.connect(getApplication(), it) }
    }

    /**
     * Checks in order: every bearing has a gauge, no gauge is used twice, the gauge count fits, a
     * pressure module is chosen, every device is detected, and every device has the right type.
     * Each failure opens the Devices tab with one notice and returns false.
     */
    private fun applyDeviceConnections(): Boolean {
        if (sessionRunning()) {
            notices.show("측정 종료 후 연결 장치를 변경해 주세요.", "devices")
            return false
        }
        bearings.firstOrNull { it.gaugeId.isEmpty() }?.let { empty ->
            showSetupTab(SetupTab.DEVICES)
            gaugeFocusBearingId = empty.id
            notices.show("${empty.position}: 디지털 게이지를 먼저 지정해 주세요.", "devices")
            return false
        }
        // Example: [A, A, B] has a set of size 2, not 3, so the duplicate is reported. Empty ids
        // were already rejected above.
        val gauges = bearings.map { it.gaugeId }
        if (gauges.toSet().size != gauges.size) {
            showSetupTab(SetupTab.DEVICES)
            notices.show("같은 디지털 게이지를 여러 베어링에 지정할 수 없습니다.", "devices")
            return false
        }
        // The limit is taken from the SYLVAC model's capacity.
        if (gauges.size > InstrumentModel.SYLVAC.capacity) {
            showSetupTab(SetupTab.DEVICES)
            notices.show("디지털 게이지는 최대 ${InstrumentModel.SYLVAC.capacity}대까지 연결할 수 있습니다. 베어링 수를 확인해 주세요.", "devices")
            return false
        }
        if (devices.mappedPressureId.isEmpty()) {
            showSetupTab(SetupTab.DEVICES)
            notices.show("압력계를 지정해 주세요.", "devices")
            return false
        }
        // The pressure module is put first. Later code treats activeModuleIds.firstOrNull() as the
        // pressure module, so this order must be kept.
        val selected = listOf(devices.mappedPressureId) + gauges
        if (selected.any { !devices.describe(it).detected }) {
            showSetupTab(SetupTab.DEVICES)
            notices.show("감지되지 않은 장치가 있습니다. 장치 전원과 통신 범위를 확인해 주세요.", "devices")
            return false
        }
        if (!devices.isPressure(devices.mappedPressureId)) {
            showSetupTab(SetupTab.DEVICES)
            notices.show("감지되지 않은 장치가 있습니다. 장치 전원과 통신 범위를 확인해 주세요.", "devices")
            return false
        }
        if (gauges.any { !devices.isGauge(it) }) {
            showSetupTab(SetupTab.DEVICES)
            notices.show("감지되지 않은 장치가 있습니다. 장치 전원과 통신 범위를 확인해 주세요.", "devices")
            return false
        }

        pendingReconnects.clear()
        (instruments.targets - selected.toSet()).forEach(instruments::disconnect)
        selected.forEach { InstrumentMonitoring.connect(getApplication(), it) }
        devices.activeModuleIds.clear()
        devices.activeModuleIds.addAll(selected)
        devices.appliedGaugeAssignments.clear()
        // Records which gauge each bearing had when applied; mappingIsApplied compares against
        // this later.
        bearings.forEach { devices.appliedGaugeAssignments[it.id] = it.gaugeId }
        // Saves the pressure module and the bearing–gauge pairs by position name so the next start
        // can restore them.
        devices.remembered =
            RememberedConnection(
                1,
                devices.mappedPressureId,
                bearings.map { RememberedBearing(it.position, it.gaugeId) }
            )
        // A fresh apply removes both the global and the individual release marks.
        devices.allReleased = false
        devices.releasedIds.clear()
        rescanDetail = null
        notices.clear("devices")
        requestSave()
        return true
    }

    /**
     * Stops if the connections were rejected. Otherwise the test metadata is synced before moving
     * on to bearing selection.
     */
    fun completeSetup() {
        if (!applyDeviceConnections()) return
        syncActiveTestMetadata()
        navigate(Screen.BEARING_SELECT)
    }

    // Restores the remembered pressure gauge and bearing gauge assignments when they still fit the current bearings.
    private fun restoreRememberedAssignments() {
        // The restore is skipped entirely when the count or the position names differ from the
        // current bearings, when any id is not a valid Bluetooth address, or when two bearings
        // share a gauge.
        val remembered = devices.remembered ?: return
        // Pressure module first, then gauges in bearing order, as applyDeviceConnections builds
        // it.
        val restored = listOf(remembered.pressureId) + remembered.bearings.map { it.gaugeId }
        if (remembered.bearings.size != bearings.size) return
        if (remembered.bearings.indices.any { i ->
                remembered.bearings[i].position != bearings[i].position
            }
        ) return
        if (restored.any { !BluetoothAdapter.checkBluetoothAddress(it) }) return
        if (remembered.bearings.map { it.gaugeId }.toSet().size != remembered.bearings.size) return

        devices.mappedPressureId = remembered.pressureId
        devices.activeModuleIds.clear()
        devices.activeModuleIds += restored
        bearings.forEachIndexed { index, bearing ->
            bearing.gaugeId = remembered.bearings[index].gaugeId
            devices.appliedGaugeAssignments[bearing.id] = bearing.gaugeId
        }
        // Only released ids that belong to this restore are kept.
        val restoredReleased = remembered.disconnectedIds.filter { it in restored }
        devices.releasedIds.clear()
        devices.releasedIds += restoredReleased
        // Ids the repository already targets, and released ids, are not queued for reconnect.
        pendingReconnects += restored.filter { it !in instruments.targets && it !in restoredReleased }
    }

    /**
     * False for null, so callers can rely on a non-null bearing once this returns true.
     */
    fun mappingIsApplied(bearing: Bearing?): Boolean = bearing != null &&
        devices.mappingIsApplied(bearing.id, bearing.gaugeId)

    /**
     * Checks the gauge only, not the pressure module; used for the zero command and the
     * debug-build entry.
     */
    private fun gaugeDeviceError(bearing: Bearing?): String {
        if (!mappingIsApplied(bearing)) {
            return "장치 설정에서 해당 베어링의 게이지를 지정한 후 설정완료 버튼을 눌러 주세요."
        }
        val released = releasedDeviceError(bearing)
        if (released.isNotEmpty()) return released
        val gaugeStatus = devices.describe(bearing!!.gaugeId)
        return if (!gaugeStatus.connected || !gaugeStatus.receiving) {
            "${bearing.position}: 디지털 게이지 연결과 수신 상태를 확인해 주세요."
        } else {
            ""
        }
    }

    /**
     * In release builds this equals measurementDeviceError. In debug builds a pressure problem is
     * let through when the gauge is fine, with a one-time notice; a gauge problem is still
     * returned.
     */
    private fun entryDeviceError(bearing: Bearing?): String {
        val measurementError = measurementDeviceError(bearing)
        if (measurementError.isEmpty()) return measurementError
        if (!debugBuild) return measurementError
        val gaugeError = gaugeDeviceError(bearing)
        if (gaugeError.isEmpty() && !debugEntryNoticeShown) {
            debugEntryNoticeShown = true
            notices.show(
                "개발용 빌드 · 압력계 없이 측정·분석 화면을 엽니다. 측정 기록은 압력계가 연결되어야 시작됩니다.",
                "debug"
            )
        }
        return gaugeError
    }

    /**
     * A global release takes priority. An individual release counts only while the gauge is
     * disconnected.
     */
    private fun releasedDeviceError(bearing: Bearing?): String {
        val gaugeId = bearing?.gaugeId
        if (devices.allReleased) {
            return "장치 연결이 해제되어 있습니다. 장치 설정에서 설정완료를 눌러 다시 연결해 주세요."
        }
        if (devices.isReleased(gaugeId) && !devices.describe(gaugeId).connected) {
            return "${bearing!!.position}: 연결 해제된 게이지입니다. 장치 설정에서 다시 연결해 주세요."
        }
        return ""
    }

    /**
     * Checked in order: mapping, release, pressure module (the first active id), then gauge. The
     * first failure gives the message, and an empty string means ready to record.
     */
    fun measurementDeviceError(bearing: Bearing?): String {
        if (!mappingIsApplied(bearing)) {
            return "장치 설정에서 해당 베어링의 게이지를 지정한 후 설정완료 버튼을 눌러 주세요."
        }
        val released = releasedDeviceError(bearing)
        if (released.isNotEmpty()) return released
        val pressure = devices.describe(devices.activeModuleIds.firstOrNull())
        if (!pressure.connected || !pressure.receiving) {
            return "공통 압력계 연결과 수신 상태를 확인해 주세요."
        }
        // bearing is non-null here because mappingIsApplied returned true.
        val gauge = devices.describe(bearing!!.gaugeId)
        if (!gauge.connected || !gauge.receiving) {
            return "${bearing.position}: 디지털 게이지 연결과 수신 상태를 확인해 주세요."
        }
        return ""
    }

    /**
     * active means every bearing's mapping is applied; ready also needs all active devices to be
     * receiving. There are three outcomes: not applied, all released, or a breakdown of offline,
     * released and weak devices.
     */
    fun mappingStatus(): MappingStatus {
        val assigned = bearings.count { it.gaugeId.isNotEmpty() }
        val active = bearings.isNotEmpty() && bearings.all(::mappingIsApplied)
        val ready = active && devices.allActiveReceiving()
        // While scanning, the detail counts detected modules among the pressure and displacement
        // lists.
        val scanDetail = if (devices.instruments.scanning) {
            val detected = (devices.pressureModules + devices.displacementModules)
                .count { devices.describe(it.id).detected }
            "장치 검색 중 · 감지 ${detected}대"
        } else {
            rescanDetail ?: "이전 연결 장치 자동 재연결 · 새 장치·지정 변경은 설정완료로 적용"
        }
        if (!active) {
            return MappingStatus(
                ToneText("게이지 지정 $assigned / ${bearings.size} · 연결 적용 전", Tone.WARN),
                scanDetail,
                false
            )
        }
        if (devices.allReleased) {
            val releasedDetail = if (devices.instruments.scanning) {
                scanDetail
            } else rescanDetail ?: "연결 해제됨 · 현재 게이지 지정은 유지 · 설정완료로 다시 연결"
            return MappingStatus(
                ToneText("전체 연결 해제됨", Tone.NEUTRAL),
                releasedDetail,
                false
            )
        }
        // Disconnected devices are split by release mark: released ones are counted apart from
        // unexpected drops.
        val releasedCount = devices.activeModuleIds.count { devices.isReleased(it) && !devices.describe(it).connected }
        val offline = devices.activeModuleIds.count { !devices.describe(it).connected && !devices.isReleased(it) }
        // Only connected devices with a BAD signal tone count as weak.
        val weak = devices.activeModuleIds.count { devices.describe(it).let { status ->
            status.connected && status.signal.tone == Tone.BAD
        } }
        val state = listOfNotNull(
            if (offline > 0) "${offline}대 연결 끊김" else null,
            if (releasedCount > 0) "${releasedCount}대 연결 해제" else null,
            if (weak > 0) "${weak}대 신호 약함" else null
        )
        // Any offline device makes the tone BAD. GOOD needs ready with no weak and no released
        // device.
        val tone = when {
            offline > 0 -> Tone.BAD
            ready && weak <= 0 && releasedCount <= 0 -> Tone.GOOD
            else -> Tone.WARN
        }
        // The individual-release hint is shown only when no custom detail is set and no scan is
        // running.
        val detailText = when {
            offline > 0 -> "장치 전원과 통신 범위를 확인한 뒤 다시 연결하세요."
            releasedCount > 0 && rescanDetail == null && !devices.instruments.scanning -> "개별 해제 장치는 자동 재연결하지 않음 · 해당 목록에서 다시 연결"
            else -> scanDetail
        }
        val text = listOf(if (ready) "연결·매핑 적용 완료" else "연결·수신 확인 필요") +
            state
        // The reconnect button is offered only when something is offline and no recording is
        // running.
        return MappingStatus(
            ToneText(text.joinToString(" · "), tone),
            detailText,
            offline > 0 && !sessionRunning()
        )
    }

    /**
     * applied means the chosen module is the first applied id, so a module chosen but not yet
     * applied shows its detection state instead of its connection state.
     */
    fun pressureStateText(): ToneText {
        val id = devices.mappedPressureId
        val status = devices.describe(id)
        val applied = id.isNotEmpty() && id == devices.activeModuleIds.firstOrNull()
        val reading = status.reading?.let { " · $it" } ?: ""
        return when {
            id.isEmpty() -> ToneText("압력계 미지정", Tone.NEUTRAL)
            !applied -> ToneText(
                if (status.detected) "연결 대기 · RSSI ${status.rssiText}"
                else "미감지 · 장치 전원과 통신 범위를 확인해 주세요",
                Tone.WARN
            )
            status.connecting -> ToneText("연결 중 · 측정 준비", Tone.WARN)
            !status.connected && devices.isReleased(id) -> ToneText("연결 해제 · 설정완료로 재연결", Tone.NEUTRAL)
            !status.connected -> ToneText("연결 끊김 · 장치 감지 시 자동 재연결", Tone.BAD)
            !status.receiving -> ToneText("연결 · 수신 확인 필요${status.error?.let { " · $it" }.orEmpty()}", Tone.WARN)
            else -> ToneText("연결 · ${status.signal.label} · RSSI ${status.rssiText}$reading", if (status.signal.tone == Tone.GOOD) Tone.GOOD else Tone.WARN)
        }
    }

    /**
     * Checked top to bottom: unassigned, not applied, connecting, all released, individually
     * released, disconnected, not receiving, weak signal, then normal.
     */
    fun gaugeStateText(bearing: Bearing): ToneText {
        val status = devices.describe(bearing.gaugeId)
        val applied = mappingIsApplied(bearing)
        // A weak signal is reported only for an applied, connected, receiving gauge.
        val weak = applied && status.connected && status.receiving && status.signal.tone == Tone.BAD
        val reading = status.reading?.let { " · $it" } ?: ""
        return when {
            bearing.gaugeId.isEmpty() -> ToneText("게이지 미지정", Tone.NEUTRAL)
            !applied -> ToneText("최초 연결·지정 적용 대기", Tone.WARN)
            status.connecting -> ToneText("연결 중 · 측정 준비", Tone.WARN)
            !status.connected && devices.allReleased -> ToneText("연결 해제 · 설정완료로 재연결", Tone.NEUTRAL)
            !status.connected && devices.isReleased(bearing.gaugeId) -> ToneText("개별 연결 해제 · 목록에서 다시 연결", Tone.NEUTRAL)
            !status.connected -> ToneText("연결 끊김 · 장치 감지 시 자동 재연결", Tone.BAD)
            !status.receiving -> ToneText("수신 확인 필요 · RSSI ${status.rssiText}", Tone.WARN)
            weak -> ToneText("신호 약함 · RSSI ${status.rssiText} · 압력계 가까이 옮겨 주세요", Tone.WARN)
            else -> ToneText("수신 정상$reading · RSSI ${status.rssiText}", Tone.GOOD)
        }
    }

    /**
     * released needs an applied mapping with the gauge disconnected and marked released; in the
     * tone it is checked before the other cases.
     */
    fun bearingChoiceState(bearing: Bearing): ToneText {
        val mapped = mappingIsApplied(bearing)
        val connected = devices.describe(bearing.gaugeId).connected
        val released = mapped && !connected && devices.isReleased(bearing.gaugeId)
        val tone = when {
            released -> Tone.NEUTRAL
            !mapped -> Tone.WARN
            connected -> Tone.GOOD
            else -> Tone.BAD
        }
        // The text checks for an empty gauge first, ahead of the mapping state.
        val text = when {
            bearing.gaugeId.isEmpty() -> "미지정"
            !mapped -> "연결 대기"
            connected -> "연결"
            released -> "연결 해제"
            else -> "연결 끊김"
        }
        return ToneText(text, tone)
    }

    /**
     * Delegates to the device state.
     */
    fun homePressureState(): ToneText = devices.homePressureState()

    /**
     * Delegates to the device state.
     */
    fun homeGaugeState(): ToneText = devices.homeGaugeState()

    /**
     * Without force, the pending bearing is kept and the last bearing is used only when there is
     * none. With force, the last bearing is always used. The selection goes through
     * selectMeasurementBearing, which refuses while recording.
     */
    private fun selectDefaultMeasurementBearing(force: Boolean = false) {
        (if (force) bearings.lastOrNull() else pendingBearing ?: bearings.lastOrNull())
            ?.let(::selectMeasurementBearing)
    }

    /**
     * Refuses while recording, so the bearing being measured cannot change under a running
     * session.
     */
    fun selectMeasurementBearing(bearing: Bearing) {
        if (sessionRunning()) {
            notices.show("현재 측정을 종료한 후 베어링을 변경해 주세요.", "devices")
            return
        }
        // 선택은 측정 대상만 지정하며, 활성 베어링이 없을 때만 활성 베어링으로 삼는다.
        pendingBearingId = bearing.id
        // The active bearing changes only if none exists; otherwise it is replaced later by
        // beginSelectedBearingMeasurement.
        if (activeBearing == null) activeBearingId = bearing.id
        selectedBearingId = bearing.id
        notices.clear()
        syncConditionInputs()
    }

    /**
     * Reloads the texts from the bearing, converting kN to the input unit with at most 4 decimals.
     * It clears the error flags and the notices of groups that are now valid, without showing any
     * new error.
     */
    private fun syncConditionInputs() {
        val bearing = selectedBearing ?: return
        factorText = bearing.factor?.let { Fmt.js(it) } ?: ""
        // 저장된 반력값을 입력 단위로 환산한다.
        targetText = bearing.targetKn?.let { Fmt.trim(it / KN_PER_TF, 4) } ?: ""
        minText = bearing.minReactionKn?.let { Fmt.trim(it / KN_PER_TF, 4) } ?: ""
        maxText = bearing.maxReactionKn?.let { Fmt.trim(it / KN_PER_TF, 4) } ?: ""
        syncGaugeOffsetInput()
        factorInvalid = false
        targetInvalid = false
        rangeInvalid = false
        if (factorError(bearing.snapshot()).isEmpty()) notices.clear("factor")
        if (targetReactionError(bearing.snapshot()).isEmpty()) notices.clear("target")
        if (bearingRangeError(bearing.snapshot()).isEmpty()) notices.clear("range")
    }

    /**
     * Non-numeric or infinite text is stored as null. Passing the current flag means an existing
     * highlight is refreshed but no new one appears while typing.
     */
    fun onFactorInput(text: String) {
        val bearing = selectedBearing ?: return
        factorText = text
        bearing.factor = text.trim().toDoubleOrNull()?.takeIf { it.isFinite() }
        showFactorError(factorInvalid)
        invalidateStoredResults(bearing.position)
        requestSave()
    }

    /**
     * A negative number becomes "0". Empty text stores null, and unparseable text stores NaN so
     * the validator reports it. Example: "12" stores 12 * KN_PER_TF kN.
     */
    fun onTargetInput(text: String) {
        val bearing = selectedBearing ?: return
        val neutralized = if (text.toDoubleOrNull() != null && text.toDouble() < 0.0) "0" else text
        targetText = neutralized
        bearing.targetKn = if (text.isEmpty()) null
        else (neutralized.toDoubleOrNull() ?: Double.NaN) * KN_PER_TF
        showTargetError(true)
        invalidateStoredResults(bearing.position)
        requestSave()
    }

    /**
     * Same conversion as the target, without clamping negatives. isMin chooses which text and
     * bound change.
     */
    fun onRangeInput(isMin: Boolean, text: String) {
        val bearing = selectedBearing ?: return
        val value = if (text.isEmpty()) null
        else (text.toDoubleOrNull() ?: Double.NaN) * KN_PER_TF
        if (isMin) {
            minText = text
            bearing.minReactionKn = value
        } else {
            maxText = text
            bearing.maxReactionKn = value
        }
        showRangeError(true)
        invalidateStoredResults(bearing.position)
        requestSave()
    }

    /**
     * Clears stored final flags only for sessions of this bearing's name.
     */
    fun onToleranceChange(value: Int) {
        val bearing = selectedBearing ?: return
        bearing.tolerance = value
        invalidateStoredResults(bearing.position)
        requestSave()
    }

    /**
     * The highlight and notice appear only when asked and a message exists. A valid value always
     * clears the notice; an invalid one with show false leaves any existing notice alone.
     */
    private fun showFactorError(show: Boolean) {
        val message = factorError(selectedBearing?.snapshot())
        factorInvalid = show && message.isNotEmpty()
        when {
            show && message.isNotEmpty() -> notices.show(message, "factor")
            message.isEmpty() -> notices.clear("factor")
        }
    }

    /**
     * Same rule as showFactorError, for the target reaction.
     */
    private fun showTargetError(show: Boolean) {
        val message = targetReactionError(selectedBearing?.snapshot())
        targetInvalid = show && message.isNotEmpty()
        when {
            show && message.isNotEmpty() -> notices.show(message, "target")
            message.isEmpty() -> notices.clear("target")
        }
    }

    /**
     * Same rule again, but the notice starts with the bearing position.
     */
    private fun showRangeError(show: Boolean) {
        val bearing = selectedBearing ?: return
        val message = bearingRangeError(bearing.snapshot())
        rangeInvalid = show && message.isNotEmpty()
        when {
            show && message.isNotEmpty() -> notices.show("${bearing.position}: $message", "range")
            message.isEmpty() -> notices.clear("range")
        }
    }

    /**
     * Defaults to the active bearing, else the pending one, matched by reference. Checks factor,
     * then target, then range. On failure it opens bearing selection, selects that bearing and
     * highlights the fields; the range error is shown only when factor and target pass.
     */
    private fun requireTargetReactions(bearing: Bearing? = activeBearing ?: pendingBearing): Boolean {
        val item = bearings.firstOrNull { it === bearing }
        if (item == null) {
            navigate(Screen.BEARING_SELECT)
            notices.show("측정할 베어링을 먼저 선택해 주세요.", "target")
            return false
        }
        val snapshot = item.snapshot()
        val message = factorError(snapshot)
            .ifEmpty { targetReactionError(snapshot) }
            .ifEmpty { bearingRangeError(snapshot) }
        if (message.isEmpty()) return true
        navigate(Screen.BEARING_SELECT)
        selectMeasurementBearing(item)
        val factor = factorError(snapshot).isNotEmpty()
        val target = targetReactionError(snapshot).isNotEmpty()
        showFactorError(factor)
        showTargetError(target)
        showRangeError(!factor && !target)
        return false
    }

    /**
     * CUSTOM only opens the panel. Any other type must carry an area (!!), which replaces the area
     * text and clears the stored results.
     */
    fun changeRamType(type: RamType) {
        if (type == RamType.CUSTOM) {
            customRamVisible = true
            return
        }
        if (type == ramType && !customRamVisible) return
        ramType = type
        customRamVisible = false
        customRamText = ""
        effectiveAreaText = type.area!!
        invalidateStoredResults()
        finalApplied = false
        requestSave()
    }
    /**
     * Closes the panel without applying anything.
     */
    fun closeCustomRam() {
        customRamVisible = false
    }
    /**
     * Any area edit clears the stored final flags for the whole test, since area feeds every
     * reaction.
     */
    fun onAreaInput(text: String) {
        effectiveAreaText = text
        invalidateStoredResults()
        finalApplied = false
        requestSave()
    }
    /**
     * Recorded values stay in bar; only the display and the custom row input change.
     */
    fun changePressureUnit(unit: PressureUnit) {
        pressureUnit = unit
        customBarText = ""
        barStatus = "표시 단위 ${unit.label} · L·D 값은 자동 기록 후 직접 수정할 수 있습니다."
        requestSave()
    }

    /**
     * 0.0 for a null id or a gauge with no stored offset.
     */
    fun gaugeOffset(gaugeId: String?): Double = gaugeId?.let { gaugeOffsets[it] } ?: 0.0

    /**
     * Editable only when the selected bearing has a gauge and nothing is recording.
     */
    val gaugeOffsetEditable: Boolean
        get() = selectedBearing?.gaugeId?.isNotEmpty() == true && !sessionRunning()

    /**
     * The text shows the magnitude. The direction comes from the remembered choice, else from the
     * sign of the stored offset.
     */
    private fun syncGaugeOffsetInput() {
        val gaugeId = selectedBearing?.gaugeId.orEmpty()
        val offset = gaugeOffset(gaugeId)
        offsetText = if (gaugeId.isEmpty()) "" else Fmt.js(abs(offset))
        offsetDirection = gaugeOffsetDirections[gaugeId] ?: if (offset < 0) -1 else 1
    }

    /**
     * Blank text means 0. A negative typed value forces direction -1 unless a direction is passed.
     * Example: "0.25" with direction -1 stores -0.25.
     */
    fun applyGaugeOffset(direction: Int? = null) {
        val gaugeId = selectedBearing?.gaugeId.orEmpty()
        if (gaugeId.isEmpty() || sessionRunning()) {
            syncGaugeOffsetInput()
            return
        }
        val magnitude = if (offsetText.isBlank()) 0.0 else offsetText.trim().toDoubleOrNull()
        // Non-numeric or infinite input reverts the text to the stored offset and shows a warning.
        if (magnitude == null || !magnitude.isFinite()) {
            syncGaugeOffsetInput()
            notices.show("게이지 오프셋을 숫자로 입력해 주세요.", "devices", true)
            return
        }
        val nextDirection = direction ?: if (magnitude < 0) -1 else offsetDirection
        gaugeOffsetDirections[gaugeId] = nextDirection
        // Adding 0.0 turns -0.0 into 0.0, so a zero offset is stored unsigned while its chosen
        // direction is kept in gaugeOffsetDirections.
        gaugeOffsets[gaugeId] = abs(magnitude) * nextDirection + 0.0
        syncGaugeOffsetInput()
        // Refreshes the live displacement with the new offset at once.
        onInstrumentReadings()
        requestSave()
    }

    /**
     * Checks, in order: valid conditions, idle, devices ready, then unsaved records. pending is
     * non-null past the first check, because requireTargetReactions fails for null.
     */
    fun startSelectedBearing() {
        val pending = pendingBearing
        if (!requireTargetReactions(pending)) return
        if (sessionRunning()) {
            notices.show("현재 데이터 측정을 종료한 후 다음 베어링을 선택해 주세요.", "devices")
            return
        }
        val deviceError = entryDeviceError(pending)
        if (deviceError.isNotEmpty()) {
            notices.show(deviceError, "devices")
            return
        }
        // Unsaved records ask for confirmation first, since switching clears the lines and bar
        // values.
        if (records.isNotEmpty() && !finalApplied) {
            val from = activeBearing?.position ?: "현재 베어링"
            bearingSwitchDialog =
                "${from}에서 ${pending!!.position}(으)로 전환하면 저장하지 않은 분석선·Bar별 임시 값이 초기화됩니다. 수신 원시값은 데이터 이력에 남습니다."
            return
        }
        beginSelectedBearingMeasurement()
    }

    /**
     * Checks sessionRunning again, as recording may have started while the dialog was open.
     */
    fun confirmBearingSwitch() {
        bearingSwitchDialog = null
        if (!sessionRunning()) beginSelectedBearingMeasurement()
    }

    /**
     * Unsaved records are archived as a RUN session before they are cleared. This prepares the
     * screen only; recording starts with toggleLifting.
     */
    private fun beginSelectedBearingMeasurement() {
        if (records.isNotEmpty() && !finalApplied) archiveBearingSession()
        activeBearingId = pendingBearingId
        hasManualChange = false
        // The snapshot is taken before resetMeasurementSession, which builds the graph axes from
        // its offset.
        captureMeasurementDevices(activeBearing!!)
        resetMeasurementSession()
        navigate(Screen.MEASURE)
    }

    /**
     * The first applied module id is frozen as the pressure module, and the area is parsed now, so
     * it may be NaN.
     */
    private fun captureMeasurementDevices(bearing: Bearing) {
        val moduleId = devices.activeModuleIds.firstOrNull().orEmpty()
        deviceSnapshot = DeviceSnapshot(bearing.position, bearing.gaugeId, moduleId, area, bearing.snapshot(), gaugeOffset(bearing.gaugeId))
    }

    /**
     * Increases the round number and records it in the test record.
     */
    private fun beginMeasurementRound() {
        measurementStartCount++
        activeTest = activeTest.copy(round = "${measurementStartCount}차", measurementCount = measurementStartCount)
    }

    /**
     * Does not clear deviceSnapshot. resetLiveAnalysisGraph reads the snapshot's offset, so
     * callers capture the snapshot first.
     */
    private fun resetMeasurementSession() {
        measurePhase = MeasurePhase.ENDED
        corrections.clear()
        selectedDataSessionId = null
        selectedDataRecordIndex = null
        records.clear()
        segment = 0
        resetLiveAnalysisGraph()
        barTable.previousCaptureSample = null
        peakPressureBar = 0.0
        resetBarCaptures()
        currentSessionId = null
    }

    /**
     * When idle, lowering needs lifting records and no lowering records in the current run. While
     * recording, the other branches of toggleLowering decide.
     */
    val canStartLowering: Boolean
        get() = !measurementFinished || (records.any { it.phase == Phase.LIFTING } && records.none { it.phase == Phase.LOWERING })

    /**
     * A running lifting phase stops here; a running lowering phase must be stopped first.
     */
    fun toggleLifting() {
        when (measurePhase) {
            MeasurePhase.LIFTING -> {
                stopMeasurementPhase()
            }

            MeasurePhase.LOWERING -> {
                notices.show("Lowering 측정을 먼저 종료해 주세요.", "measurement")
            }

            else -> {
                if (requireTargetReactions()) {
                    val error = measurementDeviceError(activeBearing)
                    if (error.isNotEmpty()) {
                        notices.show(error, "devices")
                    } else {
                        // Order matters: archive unsaved records, freeze the devices, count the
                        // round, then reset, so the reset graph uses the new snapshot's offset.
                        if (records.isNotEmpty() && !finalApplied) archiveBearingSession()
                        captureMeasurementDevices(activeBearing!!)
                        beginMeasurementRound()
                        resetMeasurementSession()
                        measurePhase = MeasurePhase.LIFTING
                        segment = 1
                        finalApplied = false
                        // Pressure samples already buffered before the start are not recorded.
                        lastPressureAt = System.currentTimeMillis()
                        barStatus = "Lifting 측정 중 · 설정 압력을 상승 통과하면 L값을 기록합니다."
                    }
                }
            }
        }
    }

    /**
     * Lowering continues the same run: records are kept, and segment goes up by one so the
     * lowering points can be told apart.
     */
    fun toggleLowering() =
        when (measurePhase) {
            MeasurePhase.LIFTING -> {
                notices.show("Lifting 측정을 먼저 종료해 주세요.", "measurement")
            }

            MeasurePhase.LOWERING -> {
                stopMeasurementPhase()
            }

            else -> {
                if (!canStartLowering) {
                    notices.show("같은 회차에서 Lifting 측정 후 Lowering을 시작해 주세요.", "measurement")
                } else {
                    val error = measurementDeviceError(activeBearing)
                    if (error.isNotEmpty()) {
                        notices.show(error, "devices")
                    } else {
                        measurePhase = MeasurePhase.LOWERING
                        segment += 1
                        // Gives the bar table the last recorded sample, relabelled as LOWERING
                        // with the new segment, as its previous capture sample.
                        barTable.previousCaptureSample = records.lastOrNull()?.copy(phase = Phase.LOWERING, segment = segment)
                        lastPressureAt = System.currentTimeMillis()
                        barStatus = "Lowering 측정 중 · 설정 압력을 하강 통과하면 D값을 기록합니다."
                    }
                }
            }
        }

    /**
     * Archives without force, so every stop in the same run overwrites the same RUN session.
     */
    private fun stopMeasurementPhase() {
        measurePhase = MeasurePhase.ENDED

        barTable.previousCaptureSample = null

        archiveBearingSession()

        barStatus = "측정 구간 종료 · 기록된 L·D 값은 유지됩니다. 아래에서 분석·보정을 진행하세요."
    }

    /**
     * Falls back to the pending bearing so live values show before a measurement starts.
     */
    private fun liveBearing(): Bearing? = activeBearing ?: pendingBearing

    /**
     * The frozen module id is used only while recording; otherwise the current first applied
     * module is used.
     */
    private fun livePressureId(): String? = deviceSnapshot?.takeIf { sessionRunning() }?.pressureId ?: devices.activeModuleIds.firstOrNull()

    /**
     * Same rule for the gauge: frozen while recording, else the live or pending bearing's gauge.
     */
    private fun liveGaugeId(): String? = deviceSnapshot?.takeIf { sessionRunning() }?.gaugeId ?: liveBearing()?.gaugeId

    /**
     * The frozen offset applies only while recording with that same gauge; otherwise the current
     * stored offset is used.
     */
    private fun liveOffset(gaugeId: String?): Double {
        val snapshot = deviceSnapshot?.takeIf { sessionRunning() && it.gaugeId == gaugeId }
        return snapshot?.displacementOffset ?: gaugeOffset(gaugeId)
    }

    /**
     * Returns null when the gauge is disconnected or has no samples. The latest reading is rounded
     * to 3 decimals by formatting, so 1.23456 becomes 1.235.
     */
    private fun gaugeRaw(id: String?): Double? {
        val info = devices.describe(id)

        return if (!info.connected) {
            null
        } else {
            devices
                .device(id)
                ?.samples
                ?.lastOrNull()
                ?.millimeters
                ?.let {
                    Fmt.fixed(it, 3).toDouble()
                }
        }
    }

    /**
     * Device errors are checked first, so a lost device stops recording before any new sample is
     * taken. The single gauge reading taken next is paired with every new pressure sample in this
     * update.
     */
    internal fun onInstrumentReadings() {
        if (sessionRunning()) {
            val error = measurementDeviceError(activeBearing)

            if (error.isNotEmpty()) {
                stopMeasurementOnDeviceError(error)
            }
        }

        confirmGaugeZero()

        val raw = gaugeRaw(liveGaugeId())

        // Only samples newer than the last consumed timestamp are taken.
        val samples =
            devices.device(livePressureId())?.pressureSamples.orEmpty().filter { it.timestamp > lastPressureAt }

        // lastPressureAt advances even when nothing is recorded, so samples that arrive while idle
        // are never recorded later.
        samples.forEach { measurement ->

            lastPressureAt = measurement.timestamp

            // Example: three new pressure samples and one gauge reading give three records with
            // the same displacement.
            if (sessionRunning() && raw != null) recordSample(measurement, raw)
        }

        val pressureInfo = devices.describe(livePressureId())

        // Each value keeps its previous state when nothing new arrived.
        live =
            LiveReading(
                pressure = samples.lastOrNull()?.bar ?: live.pressure,

                displacement =
                    raw?.let {
                        applyDisplacementOffset(it, liveOffset(liveGaugeId()))
                    } ?: live.displacement,
            )

        liveReceived =
            LiveReceived(
                pressure = pressureInfo.connected && pressureInfo.receiving,

                displacement = raw != null,
            )
    }

    /**
     * Uses the offset frozen in the snapshot, not the current offsets, and stores both the raw and
     * the corrected displacement.
     */
    private fun recordSample(
        pressure: PressureMeasurement,
        raw: Double,
    ) {
        val phase = currentPhase()
        val activeSnapshot = deviceSnapshot
        val offset = activeSnapshot?.displacementOffset ?: 0.0

        val sample =
            Sample(
                pressure = pressure.bar,

                displacement = applyDisplacementOffset(raw, offset),

                rawDisplacement = raw,

                phase = phase,

                segment = segment,

                time = pressure.timestamp,

                bearingName = activeSnapshot?.bearingName,

                pressureId = activeSnapshot?.pressureId,

                gaugeId = activeSnapshot?.gaugeId,

                displacementOffset = offset,
            )

        // The peak is tracked in bar, whatever the display unit.
        peakPressureBar = max(peakPressureBar, sample.pressure)

        // The record is added before the analysis point and the bar capture, both built from the
        // same sample.
        records += sample

        appendAnalysisSample(sample)

        captureBar(sample)
    }

    /**
     * Stops and archives like a normal stop, but with a device error status and a notice.
     */
    private fun stopMeasurementOnDeviceError(error: String) {
        measurePhase = MeasurePhase.ENDED

        barTable.previousCaptureSample = null

        archiveBearingSession()

        barStatus = "장치 오류로 기록 중단 · 기록된 L·D 값은 유지됩니다."

        notices.show("$error 측정 기록을 중단했습니다. 연결 확인 후 다시 시작하세요.", "devices")
    }

    /**
     * Prefers the frozen gauge while a bearing is active; an empty id becomes null.
     */
    private fun zeroTargetGauge(): String? =
        (
            deviceSnapshot
                ?.takeIf { activeBearing != null }
                ?.gaugeId
                ?: liveBearing()?.gaugeId
        )?.ifEmpty { null }

    /**
     * Allowed only when no phase is running. After a SENT result, the request waits up to three
     * seconds for a near-zero reading.
     */
    fun setGaugeZero() {
        if (!measurementFinished) {
            notices.show(
                "${if (measurePhase == MeasurePhase.LIFTING) "Lifting" else "Lowering"} 측정을 먼저 종료한 뒤 SET 0을 눌러 주세요.",
                "measurement",
            )
            return
        }

        // Both a bearing and a gauge are needed before the gauge state is checked.
        val bearing = liveBearing()

        val gaugeId = zeroTargetGauge()

        if (bearing == null || gaugeId == null) {
            notices.show("측정할 베어링과 디지털 게이지를 먼저 지정해 주세요.", "devices")
            return
        }

        val error = gaugeDeviceError(bearing)

        if (error.isNotEmpty()) {
            notices.show(error, "devices")
        } else {
            val label = devices.label(gaugeId)

            // Each command result gets its own notice.
            when (instruments.sendGaugeZero(gaugeId)) {
                GaugeCommandResult.SENT -> {
                    zeroRequest = gaugeId to System.currentTimeMillis()

                    // A newer request replaces the earlier watchdog, so only one timeout can fire.
                    zeroTimeout?.cancel()

                    // Report a missing zero confirmation if no reading has confirmed it within 3 seconds
                    zeroTimeout =
                        viewModelScope.launch {
                            delay(3_000L)

                            val pending = zeroRequest

                            // Warns only if this gauge's request is still waiting, so a confirmed
                            // or replaced request stays silent.
                            if (pending?.first == gaugeId) {
                                zeroRequest = null

                                notices.show("$label 게이지의 0 설정 응답을 확인하지 못했습니다. 게이지 표시를 확인한 뒤 다시 눌러 주세요.", "measurement", true)
                            }
                        }
                }

                GaugeCommandResult.NOT_CONNECTED -> {
                    notices.show("${bearing.position}: 디지털 게이지 연결과 수신 상태를 확인해 주세요.", "devices")
                }

                GaugeCommandResult.UNSUPPORTED -> {
                    notices.show("$label 게이지가 영점 명령을 받지 않습니다. 게이지의 SET 버튼으로 0을 맞춰 주세요.", "measurement", true)
                }
            }
        }
    }

    /**
     * Confirms when any reading taken after the request is within 0.0005 mm of zero; 0.0003
     * confirms and 0.001 does not. It runs on every instrument update until confirmed or timed
     * out.
     */
    private fun confirmGaugeZero() {
        val pending = zeroRequest ?: return

        val (gaugeId, requestedAt) = pending

        val update =
            devices
                .device(gaugeId)
                ?.samples
                .orEmpty()
                .any { it.timestamp > requestedAt && abs(it.millimeters) < .0005 }

        if (update) {
            zeroRequest = null

            zeroTimeout?.cancel()

            notices.show("${devices.label(gaugeId)} 게이지를 0으로 설정했습니다.", "measurement")
        }
    }

    /**
     * ENDED maps to LIFTING, but samples are recorded only while a phase is running.
     */
    private fun currentPhase(): Phase = if (measurePhase == MeasurePhase.LOWERING) Phase.LOWERING else Phase.LIFTING

    /**
     * The status changes only when the table returns a message for this sample.
     */
    private fun captureBar(sample: Sample) {
        barTable.capture(sample, pressureUnit)?.let { barStatus = it }
    }

    /**
     * Passes the current records to the table and shows the new-session status.
     */
    private fun resetBarCaptures() {
        barTable.resetCaptures(records)

        barStatus = "새 세션 · L값은 가압 시, D값은 감압 시 자동 기록되며 직접 수정할 수 있습니다."
    }

    /**
     * Rebuilds the default rows at the new interval; raw records and added rows stay.
     */
    fun changeBarInterval(value: Int) {
        barTable.changeInterval(value, records)

        barStatus = "기본 간격 $value bar 적용 · 기본 행을 다시 구성했습니다. 원시 측정 기록과 추가 행은 유지됩니다."
    }

    /**
     * The input is cleared only when the table reports that the row was taken.
     */
    fun addBarRow() {
        val (cleared, status) = barTable.add(customBarText, pressureUnit)

        barStatus = status

        if (cleared) customBarText = ""
    }

    /**
     * The status comes from the table's delete result.
     */
    fun deleteBarRow(row: BarRow) {
        barStatus = barTable.delete(row)
    }

    /**
     * The status comes from the table's edit result.
     */
    fun editBarValue(
        row: BarRow,
        phase: Phase,
        text: String,
    ) {
        barStatus = barTable.editValue(row, phase, text)
    }

    /**
     * Converts with the current unit and does not change the status line.
     */
    fun editBarPressure(
        row: BarRow,
        phase: Phase,
        text: String,
    ) {
        barTable.editPressure(row, phase, text, pressureUnit)
    }

    /**
     * Steps are 1-based within each phase list; with 4 lifting points the next gets step 5. The
     * axes widen before the point is added, and only positive displacements feed the fit.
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
            autoFit = autoFit.with(sample.phase, if (fitRange == null) point to point else fitRange.first to point)
        }
        recalculateAnalysisLine(sample.phase)
    }

    /**
     * Dragged phases keep their line. Otherwise the line is refitted to the phase's accumulators
     * up to the current maximum pressure, and any saved-result flag is cleared.
     */
    private fun recalculateAnalysisLine(phase: Phase) {
        if (phase in manualSlopes) return
        slopes = slopes.with(phase, fitReceivedLine(stats.get(phase), analysisAxes.pressureMax))
        finalApplied = false
    }

    /**
     * Keeps the swapped orientation and starts the axes from the frozen offset, or 0 with no
     * snapshot.
     */
    private fun resetLiveAnalysisGraph() {
        analysisAxes = AnalysisAxes.initial(deviceSnapshot?.displacementOffset ?: 0.0, analysisAxes.swapped)
        liftingPoints.clear(); loweringPoints.clear(); displayEndSteps = PhasePair(null, null)
        stats = PhasePair(AnalysisStats(), AnalysisStats()); autoFit = PhasePair(null, null); slopes = PhasePair(null, null)
        manualSlopes = emptySet(); finalApplied = false; hasManualChange = false
        sharedEndPressure = null; commonEndVisible = false; selectingCommonEnd = false
    }

    /**
     * Changes orientation only; points and lines stay as they are.
     */
    fun toggleAxisSwap() {
        analysisAxes = analysisAxes.copy(swapped = !analysisAxes.swapped)
    }

    /**
     * Marking the phase as manual at drag start keeps new samples from refitting the line
     * mid-drag.
     */
    fun beginSlopeDrag(phase: Phase) {
        manualSlopes = manualSlopes + phase; finalApplied = false
        rangeStatus = "${if (phase == Phase.LIFTING) "Lifting" else "Lowering"} 분석선 끝점을 압력축 방향으로 움직여 기울기를 조정합니다."
    }
    /**
     * Only the pressure of an endpoint moves; its displacement stays. The start stays within 0 and
     * end minus the gap, and the end within start plus the gap and the axis maximum. Example:
     * start 50, gap 10, end dragged to 20 becomes 60.
     */
    fun dragSlope(phase: Phase, isStart: Boolean, pressureBar: Double) {
        val line = slopes.get(phase) ?: return
        val minGap = analysisAxes.minimumSlopeGapBar
        val lower = if (isStart) 0.0 else line.start.x + minGap
        // coerceAtLeast keeps the range valid when the line is shorter than the gap.
        val upper = (if (isStart) line.end.x - minGap else analysisAxes.pressureMax).coerceAtLeast(lower)
        val x = pressureBar.coerceIn(lower, upper)
        slopes = slopes.with(phase, if (isStart) line.copy(start = PlotPoint(x, line.start.y)) else line.copy(end = PlotPoint(x, line.end.y)))
    }
    /**
     * Marks the manual change only when the drag ends, so saveAnalysis asks for a correction
     * worker.
     */
    fun endSlopeDrag(phase: Phase) {
        hasManualChange = true; finalApplied = false
        rangeStatus = "${if (phase == Phase.LIFTING) "Lifting" else "Lowering"} 분석선 기울기 조정 완료 · 최종 반력과 판정 결과 갱신 · 데이터 저장 시 반영됩니다."
    }

    /**
     * The pressure range both phases cover. Lifting 5–380 and lowering 10–350 give 10–350; ranges
     * that do not meet give null.
     */
    private fun commonEndBounds(): Pair<Double, Double>? {
        if (liftingPoints.isEmpty() || loweringPoints.isEmpty()) return null
        val lower = maxOf(liftingPoints.minOf { it.pressure }, loweringPoints.minOf { it.pressure })
        val upper = minOf(liftingPoints.maxOf { it.pressure }, loweringPoints.maxOf { it.pressure })
        return if (lower <= upper) lower to upper else null
    }

    /**
     * Dragging needs points in both phases with an overlapping range.
     */
    val canDragCommonEnd: Boolean get() = commonEndBounds() != null
    /**
     * Clamps into the overlap and, for each phase, shows up to the point nearest that pressure.
     * Lines and reactions do not change.
     */
    private fun applyCommonEndPressure(pressure: Double): Boolean {
        // Step of the point closest to the target pressure; ties go to the later point.
        fun nearest(target: Double, points: List<AnalysisPoint>): Int =
            points.reduce { best, point -> if (abs(point.pressure - target) <= abs(best.pressure - target)) point else best }.step

        // Both phases are non-empty past this check, so nearest's reduce always has elements.
        val bounds = commonEndBounds() ?: run {
            rangeStatus = "Lifting과 Lowering 기록이 모두 수신되고 공통 압력 범위가 생긴 후 표시 종료점을 선택하세요."
            return false
        }
        val selected = pressure.coerceIn(bounds.first, bounds.second)
        sharedEndPressure = selected
        // Example: target 200 with lifting points at 195 (step 7) and 205 (step 8) is a tie, so
        // step 8 is used.
        displayEndSteps = PhasePair(
            nearest(selected, liftingPoints),
            nearest(selected, loweringPoints),
        )
        commonEndBar = selected
        commonEndVisible = true
        return true
    }

    /**
     * Works only when idle with an overlapping range, and toggles selection mode.
     */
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
        // With no common end set, the marker starts at the pressure for analysisZoom's x and y,
        // kept within the axis.
        if (selectingCommonEnd && sharedEndPressure == null) {
            commonEndBar = analysisAxes.pressureAt(analysisZoom.x, analysisZoom.y).coerceIn(0.0, analysisAxes.pressureMax)
        }
        // The marker stays visible after cancelling if a common end was already set.
        commonEndVisible = selectingCommonEnd || sharedEndPressure != null
        rangeStatus = if (selectingCommonEnd) {
            "그래프에서 표시 종료 압력을 한 번 터치하세요. 분석선과 반력은 바뀌지 않습니다."
        } else {
            "표시 종료점 선택을 취소했습니다. 기록과 분석 결과는 유지됩니다."
        }
    }

    /**
     * Taps count only in selection mode. The mode ends only when the pressure was applied.
     */
    fun pickCommonEnd(pressureBar: Double) {
        if (!selectingCommonEnd) return
        if (!applyCommonEndPressure(pressureBar.coerceIn(0.0, analysisAxes.pressureMax))) return
        selectingCommonEnd = false
        rangeStatus = "표시 종료점 ${commonEndText()} 선택 완료 · 그래프 기록 범위만 변경했습니다."
    }

    /**
     * Works whether or not selection mode is on, as long as an overlap exists.
     */
    fun dragCommonEnd(pressureBar: Double) {
        if (applyCommonEndPressure(pressureBar.coerceIn(0.0, analysisAxes.pressureMax))) {
            rangeStatus = "표시 종료점 ${commonEndText()} · 그래프 기록 범위만 변경, 분석선·반력 유지"
        }
    }

    /**
     * Leaves any chosen common end in place.
     */
    fun endCommonEndDrag() { selectingCommonEnd = false }

    /**
     * Clears manualSlopes before refitting; otherwise recalculateAnalysisLine would skip the
     * dragged phases.
     */
    fun restoreAnalysisAuto() {
        manualSlopes = emptySet(); finalApplied = false
        sharedEndPressure = null; displayEndSteps = PhasePair(null, null); selectingCommonEnd = false; commonEndVisible = false
        Phase.entries.forEach(::recalculateAnalysisLine)
        hasManualChange = false
        rangeStatus = "분석 보정과 기록 표시 구간을 초기화했습니다. 원본 측정 기록은 유지됩니다."
    }

    /**
     * Saves even without a result. finalApplied is set only when both lines exist, the conditions
     * pass every check and the outcome has both a reaction and a ratio. While recording, it saves
     * up to now and recording goes on.
     */
    fun saveAnalysis() {
        // Uses each line's start pressure as its zero point in the correction log.
        fun zeroPoint(phase: Phase): String =
            slopes.get(phase)?.let { pressureUnit.text(it.start.x, 1) } ?: "계산 대기"

        if (records.isEmpty()) { notices.show("저장할 수신값이 없습니다.", "analysis-save", true); return }
        val worker = correctionWorker.trim()
        if (hasManualChange && worker.isEmpty()) {
            notices.show("분석선 기울기를 수동 조절했다면 보정 작업자를 입력해 주세요.", "analysis-save", true); return
        }
        notices.clear("analysis-save"); selectingCommonEnd = false; commonEndVisible = sharedEndPressure != null
        // A correction event is logged only after a manual drag.
        if (hasManualChange) {
            corrections += CorrectionEvent(
                Fmt.timeSeconds(System.currentTimeMillis()),
                worker,
                "분석선 기울기",
                "L 0점 ${zeroPoint(Phase.LIFTING)} / D 0점 ${zeroPoint(Phase.LOWERING)}",
            )
        }
        val liveCondition = deviceSnapshot?.condition ?: activeBearing?.snapshot()
        val applied = slopes.lifting != null && slopes.lowering != null && liveCondition != null &&
            factorError(liveCondition).isEmpty() && targetReactionError(liveCondition).isEmpty() &&
            bearingRangeError(liveCondition).isEmpty() && analysisOutcome().run { reactionText != "—" && ratioText != "—" }
        hasManualChange = false
        finalApplied = applied
        // A forced archive always adds a new SAVE session and a report snapshot.
        val stoppedSession = archiveBearingSession(forced = true)
        rangeStatus = if (applied) {
            "수신값과 분석 결과를 새 저장 기록으로 남겼습니다."
        } else {
            "수신값을 저장했습니다. Lifting·Lowering 분석선과 판정 조건이 갖춰지면 최종 반력을 함께 저장할 수 있습니다."
        }
        // After a save while recording, the screen stays and a notice gives the saved record
        // count.
        if (measurementFinished) navigate(Screen.DATA)
        else notices.show("${stoppedSession?.records?.size ?: 0}건의 수신값을 현재 시점까지 저장했습니다. 측정은 계속 진행됩니다.", "measurement")
    }


    /**
     * Blocked while recording; otherwise a dialog asks for confirmation.
     */
    fun requestDeleteCurrentTest() {
        if (sessionRunning()) {
            notices.show("데이터 측정을 종료한 뒤 현재 시험 기록을 삭제해 주세요.", "devices")
            return
        }
        resetDialog = ResetDialog(
            testKey = activeTest.key,
            title = "${activeTest.id} 데이터 이력을 삭제할까요?",
            description = "현재 시험의 데이터·이력 수신 기록만 초기화합니다. 결과 리포트에 저장된 측정 시점과 최종 판정은 유지됩니다.",
        )
    }

    /**
     * Removes only this test's sessions. Report snapshots and the saved final result stay, so the
     * report still shows the earlier saves.
     */
    fun confirmDeleteCurrentTest() {
        resetDialog = null
        if (sessionRunning()) {
            notices.show("데이터 측정을 종료한 뒤 시험 기록을 삭제해 주세요.", "devices")
            return
        }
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
        // Returns null without saving when there is no active bearing, no snapshot or no records.
        activeBearing ?: return null
        val snapshot = deviceSnapshot ?: return null
        if (records.isEmpty()) return null
        // 저장본으로 대체되는 진행 중 Session은 목록에서 뺀다.
        if (forced) currentSessionId?.let { existing -> sessions.removeAll { it.id == existing } }
        // A forced save gets a new SAVE id every time. Otherwise the run's RUN id is made once and
        // reused, so the first stop adds a session and later stops overwrite it.
        val now = System.currentTimeMillis()
        val sessionId = if (forced) "SAVE-${now}-${++sessionSerial}"
            else currentSessionId ?: ("RUN-${now}-${++sessionSerial}").also { currentSessionId = it }
        // The outcome is computed at archive time and stored as text with the current finalApplied
        // flag.
        val analysis = analysisOutcome()
        val session = Session(
            id = sessionId, testKey = activeTest.key, round = activeTest.round,
            savedAt = now, endedAt = Fmt.dateTime(now), bearingName = snapshot.bearingName,
            gaugeId = snapshot.gaugeId, pressureId = snapshot.pressureId, area = snapshot.area,
            condition = snapshot.condition, records = records.toList(), displayEndPressureBar = sharedEndPressure,
            displayEndSteps = displayEndSteps, slopes = slopes, corrections = corrections.toList(),
            analysisResult = AnalysisResultText(
                reaction = analysis.reactionText, ratio = analysis.ratioText,
                verdict = analysis.verdictText, finalApplied = finalApplied,
            ),
            barReadings = barTable.snapshot(),
            displacementOffset = snapshot.displacementOffset,
        )
        // Overwrites a session with the same id, else appends one.
        val existingIndex = sessions.indexOfFirst { it.id == sessionId }
        if (existingIndex >= 0) sessions[existingIndex] = session else sessions.add(session)
        // Only forced saves reach the report and close the run's RUN entry.
        if (forced) {
            reportSnapshots.add(session)
            currentSessionId = null
        }
        selectedDataSessionId = sessionId
        selectedDataRecordIndex = null
        // Any archive clears the test's final result, since the data behind it changed.
        if (activeTest.final != null) activeTest = activeTest.copy(final = null)
        reportStatusOverride = null
        requestSave()
        return session
    }

    /**
     * Writes only entries that changed, so unchanged sessions are not reassigned in the list.
     */
    private fun replaceSessions(list: MutableList<Session>, transform: (Session) -> Session) {
        for (index in list.indices) {
            val updated = transform(list[index])
            if (updated != list[index]) list[index] = updated
        }
    }

    // 저장된 Session의 최종 적용 표시를 해제하고, 저장된 최종 결과를 비운다.
    private fun invalidateStoredResults(bearingName: String? = null) {
        // finalApplied is cleared when no name is given or the name is the active bearing's.
        if (bearingName == null || activeBearing?.position == bearingName) finalApplied = false
        // Only this test's sessions with a saved flag are changed; report snapshots keep theirs.
        replaceSessions(sessions) { stored ->
            if (stored.testKey == activeTest.key && (bearingName == null || stored.bearingName == bearingName) && stored.analysisResult.finalApplied) {
                stored.copy(analysisResult = stored.analysisResult.copy(finalApplied = false))
            } else stored
        }
        // Any saved final result is dropped along with its status text.
        activeTest.final?.let {
            activeTest = activeTest.copy(final = null)
            reportStatusOverride = null
        }
    }

    /**
     * Looks first at the selected session, then at a "CURRENT" session built from live records
     * (with no bar readings), then at the last session.
     */
    fun dataSession(): Session? = sessions.firstOrNull { it.id == selectedDataSessionId }
        ?: deviceSnapshot?.takeIf { records.isNotEmpty() }?.let { snapshot ->
            val analysis = analysisOutcome()
            Session(
                id = "CURRENT", testKey = activeTest.key, round = activeTest.round,
                savedAt = 0L, endedAt = "", bearingName = snapshot.bearingName,
                gaugeId = snapshot.gaugeId, pressureId = snapshot.pressureId, area = snapshot.area,
                condition = snapshot.condition, records = records.toList(), displayEndPressureBar = sharedEndPressure,
                displayEndSteps = displayEndSteps, slopes = slopes, corrections = corrections.toList(),
                analysisResult = AnalysisResultText(
                    reaction = analysis.reactionText, ratio = analysis.ratioText,
                    verdict = analysis.verdictText, finalApplied = finalApplied,
                ),
                barReadings = emptyList(),
                displacementOffset = snapshot.displacementOffset,
            )
        }
        ?: sessions.lastOrNull()

    /**
     * No fallback here: null when the selected id matches nothing.
     */
    fun selectedDataSession(): Session? = sessions.firstOrNull { it.id == selectedDataSessionId }

    /**
     * Switching sessions resets the row and the view.
     */
    fun selectDataSession(session: Session) { selectedDataSessionId = session.id; selectedDataRecordIndex = null; historyView = HistoryView.SELECTED }

    /**
     * A view change clears the selected row.
     */
    fun changeHistoryView(view: HistoryView) { historyView = view; selectedDataRecordIndex = null }

    // 다른 시험의 리포트를 처음 열 때 저장된 최종 결과로 입력값을 채운다.
    private fun onReportShown() {
        // The first view of a test loads the reason and opinion from its saved result and resets
        // the edit flags.
        val saved = activeTest.final
        if (lastReportViewKey != activeTest.key) {
            remeasureReason = saved?.reason.orEmpty()
            finalOpinion = saved?.opinion.orEmpty()
            remeasureTouched = false
            reportEdited = false
            lastReportViewKey = activeTest.key
        }
        // The saved decision wins while nothing was edited. Otherwise, unless the worker chose
        // one, any failed bearing makes it REQUIRED.
        if (saved != null && !reportEdited) {
            remeasureDecision = saved.decision
        } else if (!remeasureTouched) {
            remeasureDecision = if (testSummary().failed > 0) RemeasureDecision.REQUIRED else RemeasureDecision.NOT_REQUIRED
        }
        reportStatusOverride = null
        reportFocus = null
    }

    /**
     * True without a saved result. The reason is compared only for REQUIRED, and the texts are
     * compared trimmed.
     */
    private fun finalDirty(): Boolean {
        val saved = activeTest.final ?: return true
        return saved.decision != remeasureDecision ||
            (remeasureDecision == RemeasureDecision.REQUIRED && saved.reason != remeasureReason.trim()) ||
            saved.opinion != finalOpinion.trim()
    }

    /**
     * An override set by a failed save or an export wins; otherwise the state follows the saved
     * result and edits.
     */
    fun reportStatus(): ToneText {
        reportStatusOverride?.let { return it }
        val saved = activeTest.final
        return when {
            saved != null && !finalDirty() -> ToneText(finalSavedText(saved), Tone.GOOD)
            reportEdited || saved != null -> ToneText("변경사항 저장 전 · 작업자 승인 대기", Tone.NEUTRAL)
            else -> ToneText("저장 전 · 작업자 승인 대기", Tone.NEUTRAL)
        }
    }

    /**
     * Shows only the time when saved today, and the full date and time otherwise.
     */
    private fun finalSavedText(saved: FinalResult): String {
        val now = System.currentTimeMillis()
        val stamp = if (Fmt.date(saved.at) == Fmt.date(now)) Fmt.time(saved.at) else Fmt.dateTime(saved.at)
        return "저장 완료 · ${saved.worker} · $stamp · Test ID ${activeTest.id}"
    }

    // 저장된 결과의 수정 전 시점은 유지하고, 현재 Final Result는 미저장 상태로 만든다.

    private fun markFinalResultUnsaved() {
        // Any report edit makes the status show unsaved changes.
        reportEdited = true
        reportStatusOverride = null
    }

    /**
     * The serial makes repeated focus requests for the same field distinct.
     */
    private fun requestReportFocus(field: ReportField) {
        reportFocus = ReportFocus(field, ++reportFocusSerial)
    }

    /**
     * Marks the decision as chosen by hand, so onReportShown keeps it.
     */
    fun changeRemeasure(decision: RemeasureDecision) {
        remeasureTouched = true
        remeasureDecision = decision
        markFinalResultUnsaved()
    }

    /**
     * Stores the raw text; trimming happens on save.
     */
    fun onRemeasureReason(text: String) {
        remeasureReason = text; markFinalResultUnsaved()
    }

    /**
     * Stores the raw text; trimming happens on save.
     */
    fun onFinalOpinion(text: String) {
        finalOpinion = text; markFinalResultUnsaved()
    }

    // 모든 베어링 결과가 저장되고 필수 입력이 채워졌을 때만 최종 결과를 저장하고, 빈 필드를 안내한다.
    fun saveFinalResult() {
        // Needs at least one bearing row and every row completed, then a reason when REQUIRED,
        // then an opinion. Each failure shows an error status and focuses the field when it
        // applies.
        val summary = testSummary()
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
        // The worker comes from the test, else the correction worker, else a placeholder label.
        val worker = activeTest.worker.ifEmpty { correctionWorker.trim() }.ifEmpty { "작업자 미입력" }
        activeTest = activeTest.copy(final = FinalResult(
            decision = remeasureDecision,
            reason = if (remeasureDecision == RemeasureDecision.REQUIRED) remeasureReason.trim() else "",
            opinion = finalOpinion.trim(), worker = worker, at = now,
        ))
        // The reason is cleared in the field when the decision did not require one.
        remeasureReason = activeTest.final?.reason.orEmpty()
        finalOpinion = finalOpinion.trim()
        reportEdited = false
        reportStatusOverride = null
        reportFocus = null
        requestSave()
    }

    // ── Export (CSV / XLSX / PDF) ────────────────────────────────────────────
    fun exportAllCsv() {
        // Exports only the report snapshots, not RUN sessions.
        val source = reportSnapshots.toList()
        if (source.isEmpty()) {
            notices.show("내보낼 측정 기록이 없습니다.", "export", warning = true)
            return
        }
        val tables = Exports.tables(source, activeTest)
        // The writer runs later, when the collector gives it an output stream.
        _exports.tryEmit(
            ExportRequest(
                Exports.safeName("${activeTest.project}_전체회차_저장데이터_CSV.zip"),
                "application/zip",
            ) { _, output -> Exports.writeCsvBundle(tables, output) },
        )
    }

    // 같은 베어링의 모든 Session을 하나의 XLSX로 내보낸다.
    fun exportBearingXlsx(bearingName: String) {
        // Includes every session with this bearing name, RUN entries too, and takes the base name
        // from the last one.
        val source = sessions.filter { it.bearingName == bearingName }
        exportXlsx(source, source.lastOrNull()?.let { Exports.baseName(it, activeTest, "전체회차") })
    }

    /**
     * Exports a single session under its own base name.
     */
    fun exportSessionXlsx(session: Session) = exportXlsx(listOf(session), Exports.baseName(session, activeTest))

    /**
     * An empty source or a missing base name gives a warning instead of an export.
     */
    private fun exportXlsx(source: List<Session>, baseName: String?) {
        if (source.isEmpty() || baseName == null) {
            notices.show("내보낼 측정 기록이 없습니다.", "export", warning = true)
            return
        }
        val tables = Exports.tables(source, activeTest)
        _exports.tryEmit(
            ExportRequest(
                Exports.safeName("$baseName.xlsx"),
                XLSX,
            ) { _, output -> Exports.writeXlsx(tables, output) },
        )
    }

    /**
     * The PDF status changes only while a preview is open, and a failure removes it.
     */
    fun onExported(fileName: String, success: Boolean) {
        if (pdfPreview != null) pdfStatusOverride = if (success) "$fileName 저장 완료" else null
        if (success) notices.show("$fileName 파일을 저장했습니다.", "export-done")
        else notices.show("파일 저장을 중단했습니다. 저장 위치를 확인해 주세요.", "export-done")
    }

    // ── PDF preview / export ─────────────────────────────────────────────────
    fun openReportPdf() {
        // Sets up the report fields first so the PDF matches the screen.
        onReportShown()
        openPdf(PdfModels.report(activeTest, bearingSnapshots(), reportSnapshots.toList()))
    }

    /**
     * Needs valid preferred values and all 14 side readings before the preview opens.
     */
    fun openSagPdf() {
        val sag = sagResult()
        if (!sag.valid) {
            notices.show("Preferred SAG 입력값을 확인한 뒤 PDF를 저장해 주세요.", "sag", warning = true)
            return
        }
        if (!sag.complete) {
            notices.show("배기측과 조작측 측정값 14개를 모두 입력한 뒤 PDF를 저장해 주세요.", "sag", warning = true)
            return
        }
        openPdf(PdfModels.sag(activeTest.id, sagPreferred.toList(), sagExhaust.toList(), sagMan.toList(), sag))
    }


    /**
     * Writes the current state directly, without going through the debounced saveJob.
     */
    override fun onCleared() {
        // Save synchronously so a still-pending delayed save is not lost.
        store.saveBlocking(snapshot())
        super.onCleared()
    }

    // --- PDF ----------------------------------------------------------------
    fun openCrankPdf() { openPdf(PdfModels.crank(activeTest.id, crankReadings.mapValues { it.value.toList() }, crankMin.toList(), crankMax.toList(), crankResult())) }
    /**
     * Each new preview starts on its first page with no status.
     */
    private fun openPdf(doc: PdfDoc) { graphFullscreen = null; pdfPreview = doc; pdfPage = 0; pdfStatusOverride = null }
    /**
     * Only hides the preview.
     */
    fun closePdf() { pdfPreview = null }
    /**
     * The renderer gets a Context from the collector when the file is written.
     */
    fun savePdf() {
        val doc = pdfPreview ?: return
        pdfStatusOverride = "저장 위치를 선택하면 PDF 파일로 저장합니다."
        _exports.tryEmit(ExportRequest(Exports.safeName(doc.fileName), "application/pdf") { context, out -> PdfRenderer(context).write(doc, out) })
    }

    // --- Sag derived ---------------------------------------------------------

    fun sagResult(): Sag.Result = Sag.calculate(sagPreferred, sagExhaust, sagMan)

    // --- Crank derived -------------------------------------------------------

    fun crankResult(): Crank.Result = Crank.calculate(crankReadings, crankMin, crankMax)

    /**
     * Resets only the preferred values; the measured exhaust and manoeuvring readings stay.
     */
    private fun resetSagReferences() { Sag.preferredDefaults.forEachIndexed { i, v -> sagPreferred[i] = v } }

    /**
     * SAG and crank edits happen in the lists directly, so this only schedules a save.
     */
    fun onSagEdited() = requestSave()

    // --- persistence ----------------------------------------------------------
    fun requestSave() {
        // Debounce: each call cancels the pending save. A burst of edits writes once, 600 ms after
        // the last, and snapshot() is taken then, so it holds the newest state.
        saveJob?.cancel()
        saveJob = viewModelScope.launch { delay(600); store.save(snapshot()) }
    }
    /**
     * Copies every list and map so the stored state does not change with later edits.
     */
    private fun snapshot(): AppSnapshot = AppSnapshot(
        testSerial = testSerial, sessionSerial = sessionSerial, bearingSerial = bearingSerial,
        measurementStartCount = measurementStartCount, activeTest = activeTest,
        sessions = sessions.toList(), reportSnapshots = reportSnapshots.toList(),
        bearings = bearingSnapshots(),
        project = projectText, worker = workerText, shipType = shipType, ramType = ramType,
        effectiveArea = effectiveAreaText, pressureUnit = pressureUnit, barInterval = barTable.interval,
        correctionWorker = correctionWorker,
        remembered = devices.remembered,
        sagPreferred = sagPreferred.toList(), sagExhaust = sagExhaust.toList(), sagMan = sagMan.toList(),
        crankReadings = crankReadings.mapValues { it.value.toList() }, crankMin = crankMin.toList(), crankMax = crankMax.toList(),
        gaugeOffsets = gaugeOffsets.toMap(),
    )

    /**
     * Migrates first and restores the serials before any new id is made. Bearings come back from
     * their snapshots, and an empty list falls back to the template with new ids.
     */
    private fun restore(saved: AppSnapshot) {
        val s = migrate(saved)
        testSerial = s.testSerial; sessionSerial = s.sessionSerial
        bearingSerial = s.bearingSerial
        measurementStartCount = s.measurementStartCount; activeTest = s.activeTest
        sessions.addAll(s.sessions)
        reportSnapshots.addAll(s.reportSnapshots)
        bearings.addAll(s.bearings.map { Bearing.from(it) })
        // BT 주소 형식이 아닌 변위계 ID는 복원 시 폐기해 미매핑 처리.
        for (b in bearings) if (b.gaugeId.isNotEmpty() && !BluetoothAdapter.checkBluetoothAddress(b.gaugeId)) b.gaugeId = ""
        // The template fallback uses the next ids after the restored bearingSerial.
        if (bearings.isEmpty()) {
            bearings.addAll(ShipType.LNGC.template!!.map { Bearing(++bearingSerial, it, defaultReactionMode(it)) })
        }
        // Always selects the first bearing, whatever was selected before.
        setupSelectedId = bearings.first().id
        bearingCountText = bearings.size.toString()
        projectText = s.project; workerText = s.worker
        testIdText = activeTest.id
        shipType = s.shipType; ramType = s.ramType; effectiveAreaText = s.effectiveArea
        pressureUnit = s.pressureUnit; barTable.interval = s.barInterval
        correctionWorker = s.correctionWorker
        devices.remembered = s.remembered
        // SAG lists are copied only with exactly 7 values, and crank min and max only with 6;
        // otherwise the defaults stay.
        s.sagPreferred.takeIf { it.size == 7 }?.forEachIndexed { i, v -> sagPreferred[i] = v }
        s.sagExhaust.takeIf { it.size == 7 }?.forEachIndexed { i, v -> sagExhaust[i] = v }
        s.sagMan.takeIf { it.size == 7 }?.forEachIndexed { i, v -> sagMan[i] = v }
        // Only keys known to readingRows are restored, each with at most its first 6 values.
        for ((id, vals) in s.crankReadings) crankReadings[id]?.let { list -> vals.take(6).forEachIndexed { i, v -> list[i] = v } }
        s.crankMin.takeIf { it.size == 6 }?.forEachIndexed { i, v -> crankMin[i] = v }
        s.crankMax.takeIf { it.size == 6 }?.forEachIndexed { i, v -> crankMax[i] = v }
        gaugeOffsets.putAll(s.gaugeOffsets)
        // Makes sure the default bar rows exist for the restored interval.
        barTable.ensureDefaults(0.0)
    }

    companion object {
        /**
         * Example: displacement 1.2345 and raw 1.0 give an offset of 0.2345. Records with a raw
         * value of 0.0 keep their stored offset.
         */
        private fun migrateSession(s: Session): Session {
            // A record with a raw reading gets its displacement offset back as
            // `displacement - rawDisplacement`, rounded to 4 decimals.
            val records = s.records.map {
                if (it.rawDisplacement != 0.0)
                    it.copy(
                        displacementOffset = Math.round((it.displacement - it.rawDisplacement) * 10000.0) / 10000.0,
                    )
                else it
            }
            // Slope line endpoints stored in legacy plot coordinates are mapped to data coordinates.
            fun mapLine(line: SlopeLine?) = line?.copy(
                start = legacyPlotToData(line.start),
                end = legacyPlotToData(line.end),
            )
            // Both phase lines go through the same mapping; a missing line stays null.
            val mappedSlopes = PhasePair(
                lifting = mapLine(s.slopes.lifting),
                lowering = mapLine(s.slopes.lowering),
            )
            // Odd columns of each bar reading row hold hundredths and are converted to mm.
            val mappedBarReadings = s.barReadings.map { row ->
                row.mapIndexed { i, v -> if (i % 2 == 1) migrateHundredthsToMm(v) else v }
            }
            // Sessions get their offset from their saved condition.
            return s.copy(
                records = records,
                slopes = mappedSlopes,
                barReadings = mappedBarReadings,
                // The session's displacement offset is taken from its condition.
                displacementOffset = s.condition.displacementOffset,
            )
        }

        /**
         * Example: "25" gives round(2500) / 10000 = 0.25. Text that is not a number, or a null
         * format result, is returned unchanged.
         */
        private fun migrateHundredthsToMm(value: String): String {
            val numeric = value.trim().toDoubleOrNull() ?: return value
            return Fmt.js(Math.round(numeric * 100.0) / 10000.0) ?: value
        }
    }

    /**
     * Migrates snapshots saved before version 2: each bearing's displacement offset is moved
     * into the gauge offsets keyed by its gauge id (existing entries are kept), and saved
     * sessions and report snapshots are normalized.
     */
    private fun migrate(s: AppSnapshot): AppSnapshot {
        // Snapshots at version 2 or later are returned as they are.
        if (s.version >= 2) return s
        val gaugeOffsets = s.gaugeOffsets.toMutableMap()
        for (b in s.bearings) {
            // Offsets already keyed by a gauge stay; a zero bearing offset is not moved.
            if (b.gaugeId.isNotEmpty() && b.displacementOffset != 0.0)
                gaugeOffsets.putIfAbsent(b.gaugeId, b.displacementOffset)
        }
        return s.copy(
            version = 2,
            sessions = s.sessions.map(::migrateSession),
            reportSnapshots = s.reportSnapshots.map(::migrateSession),
            gaugeOffsets = gaugeOffsets,
        )
    }

    /**
     * Result of mappingStatus: the headline and tone, a detail line, and whether a reconnect
     * action is shown.
     */
    data class MappingStatus(
        val status: ToneText,
        val detail: String,
        val showReconnect: Boolean,
    )
}
