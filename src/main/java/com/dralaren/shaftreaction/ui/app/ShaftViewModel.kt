package com.dralaren.shaftreaction.ui.app

import android.app.Application
import android.content.pm.ApplicationInfo
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.dralaren.shaftreaction.bluetooth.InstrumentMonitoring
import com.dralaren.shaftreaction.bluetooth.InstrumentRepository
import com.dralaren.shaftreaction.shaft.AnalysisAxes
import com.dralaren.shaftreaction.shaft.AnalysisStats
import com.dralaren.shaftreaction.shaft.CorrectionEvent
import com.dralaren.shaftreaction.shaft.Crank
import com.dralaren.shaftreaction.shaft.PhasePair
import com.dralaren.shaftreaction.shaft.PressureUnit
import com.dralaren.shaftreaction.shaft.RemeasureDecision
import com.dralaren.shaftreaction.shaft.Sag
import com.dralaren.shaftreaction.shaft.Sample
import com.dralaren.shaftreaction.shaft.Session
import com.dralaren.shaftreaction.shaft.TestRecord
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.launch

class ShaftViewModel(application: Application) : AndroidViewModel(application) {
    private val store = AppStore(application)
    /**
     * Bound to viewModelScope, so the notice center's coroutines end with this ViewModel.
     */
    private val notices = NoticeCenter(viewModelScope)
    val devices = DeviceState()
    private val instruments: InstrumentRepository = InstrumentMonitoring.repository(application)
    /**
     * Not snapshot state. Additions and removals here never trigger recomposition.
     */
    private val pendingReconnects = mutableSetOf<String>()
    private val barTable = BarReadingTable()
    // 크랭크 읽기 행 키별 입력값(행 기본값으로 시작)
    private val crankReadings = Crank.readingRows.associate { it.key to mutableStateListOf(*it.defaults.toTypedArray()) }
    // debuggable 빌드 여부
    private val debugBuild = application.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0

    // 탭/전역 UI
    var screen by mutableStateOf(Screen.OVERVIEW); private set
    var setupTab by mutableStateOf(SetupTab.CONDITIONS); private set
    var reportTab by mutableStateOf(ReportTab.SUMMARY); private set
    var scrollResetSignal by mutableIntStateOf(0); private set
    var graphFullscreen by mutableStateOf<GraphKind?>(null); private set
    var pdfPreview by mutableStateOf<PdfDocument?>(null); private set
    var pdfPage by mutableIntStateOf(0); private set
    var pdfStatusOverride by mutableStateOf<PdfPreviewStatus?>(null); private set
    /**
     * No replay. An emission with no active collector is dropped, and up to 4 requests are
     * buffered ahead of a slow collector before emitters must suspend.
     */
    private val _exports = MutableSharedFlow<ExportRequest>(extraBufferCapacity = 4)
    val exports: SharedFlow<ExportRequest> = _exports
    var newTestDialog by mutableStateOf(false); private set
    var resetDialog by mutableStateOf<ResetScope?>(null); private set
    var bearingSwitchDialog by mutableStateOf<BearingSwitchRequest?>(null); private set

    // 측정조건
    var testIdText by mutableStateOf(""); private set
    var projectText by mutableStateOf("H2678"); private set
    var workerText by mutableStateOf("홍길동"); private set
    var shipType by mutableStateOf(ShipType.LNGC); private set
    var customShipVisible by mutableStateOf(false); private set
    var customShipText by mutableStateOf("")
    val bearings = mutableStateListOf<Bearing>()
    var setupSelectedId by mutableStateOf<BearingId?>(null); private set
    var renamingBearingId by mutableStateOf<BearingId?>(null); private set

    var bearingCountText by mutableStateOf("6"); private set
    var rescanDetail by mutableStateOf<String?>(null); private set

    // 압력계
    var gaugeFocusBearingId by mutableStateOf<BearingId?>(null); private set

    var selectedBearingId by mutableStateOf<BearingId?>(null); private set

    var pendingBearingId by mutableStateOf<BearingId?>(null); private set

    var activeBearingId by mutableStateOf<BearingId?>(null); private set

    var ramType by mutableStateOf(RamType.RAM50); private set
    var customRamVisible by mutableStateOf(false); private set
    var customRamText by mutableStateOf("")
    var effectiveAreaText by mutableStateOf("70.85"); private set

    var pressureUnit by mutableStateOf(PressureUnit.BAR); private set
    var factorText by mutableStateOf(""); private set
    var targetText by mutableStateOf(""); private set
    var minText by mutableStateOf(""); private set
    var maxText by mutableStateOf(""); private set
    var factorInvalid by mutableStateOf(false); private set
    var targetInvalid by mutableStateOf(false); private set
    var rangeInvalid by mutableStateOf(false); private set
    var gaugeOffsetOpen by mutableStateOf(false); private set

    var offsetText by mutableStateOf(""); private set

    var offsetDirection by mutableStateOf(1); private set

    /**
     * A plain map, unlike the observable gaugeOffsets below. Changes to it are not observed by
     * Compose.
     */
    private val gaugeOffsetDirections = mutableMapOf<String, Int>()

    val gaugeOffsets = mutableStateMapOf<String, Double>()

    // 측정 기록
    var measurePhase by mutableStateOf(MeasurePhase.ENDED); private set
    val records = mutableStateListOf<Sample>()
    var deviceSnapshot by mutableStateOf<InstrumentDeviceSnapshot?>(null); private set
    var live by mutableStateOf(LiveReading(0.0, 0.0)); private set

    var liveReceived by mutableStateOf(LiveReceived(false, false)); private set
    var peakPressureBar by mutableDoubleStateOf(0.0); private set

    val liftingPoints = mutableStateListOf<AnalysisPoint>()
    val loweringPoints = mutableStateListOf<AnalysisPoint>()
    /**
     * A plain var, not snapshot state. Assigning it alone does not trigger recomposition; readers
     * update only when some observed state changes alongside it.
     */
    var stats = PhasePair(AnalysisStats(), AnalysisStats()); private set
    private var autoFit = PhasePair<Pair<AnalysisPoint, AnalysisPoint>?>(null, null)
    var displayEndSteps by mutableStateOf(PhasePair<Int?>(null, null)); private set
    var slopes by mutableStateOf(PhasePair<Double?>(null, null)); private set
    var manualSlopes by mutableStateOf(emptySet<Phase>()); private set
    var finalApplied by mutableStateOf(false); private set

    var sharedEndPressure by mutableStateOf<Int?>(null); private set
    var selectingCommonEnd by mutableStateOf(false); private set
    var commonEndVisible by mutableStateOf(false); private set
    var commonEndBar by mutableDoubleStateOf(400.0); private set

    var analysisAxes by mutableStateOf(AnalysisAxes()); private set

    // 스텝 패널
    var rangeStatus by mutableStateOf("")
        private set
    var barStatus by mutableStateOf("L값은 가압 시, D값은 감압 시 자동 기록되며 직접 수정할 수 있습니다.")
        private set
    var customBarText by mutableStateOf("")

    // 보정 기록
    var correctionWorker by mutableStateOf("홍길동"); private set
    val corrections = mutableStateListOf<CorrectionEvent>()

    // 그래프 zoom
    val analysisZoom = ZoomState(264.0, 192.0)
    val sagZoom = ZoomState(412.0, 142.0)

    // 세션
    var activeTest by mutableStateOf(TestRecord(0, "", true, "", "", "1차", 0, 0L, emptyList())); private set
    val sessions = mutableStateListOf<Session>()
    val reportSnapshots = mutableStateListOf<Session>()
    var selectedDataSessionId by mutableStateOf<String?>(null); private set
    var selectedDataRecordIndex by mutableStateOf<Int?>(null); private set
    var historyView by mutableStateOf(HistoryView.SELECTED); private set
    var remeasureDecision by mutableStateOf(RemeasureDecision.NOT_REQUIRED); private set
    var remeasureReason by mutableStateOf(""); private set
    var finalOpinion by mutableStateOf(""); private set

    // 보고서 status
    var reportStatusOverride by mutableStateOf<ReportStatus?>(null); private set
    var reportEdited by mutableStateOf(false); private set

    var reportFocus by mutableStateOf<ReportFocus?>(null); private set

    // 새그·크랭크 읽기 값(기본값으로 시작)
    val sagPreferred = mutableStateListOf(*Sag.preferredDefaults.toTypedArray())
    val sagExhaust = mutableStateListOf(*Sag.exhaustDefaults.toTypedArray())
    val sagMan = mutableStateListOf(*Sag.manDefaults.toTypedArray())
    val crankMin = mutableStateListOf(*Crank.minDefaults.toTypedArray())
    val crankMax = mutableStateListOf(*Crank.maxDefaults.toTypedArray())

    /**
     * Private and not observable. It is read only inside this class.
     */
    private var hasManualChange = false

    var bearingSerial = 0L
        private set

    var lastInstrumentError: String? = null
        private set

    var testSerial = 0; private set

    var debugEntryNoticeShown = false
        private set

    private var saveJob: Job? = null

    private var currentSessionId: String? = null
    private var lastReportViewKey: Int? = null
    private var measurementStartCount = 0
    private var remeasureTouched = false
    private var reportFocusSerial = 0
    private var segment = 0
    private var sessionSerial = 0
    private var zeroRequest: Pair<String, Long>? = null
    private var zeroTimeout: Job? = null

    /**
     * Has no initializer and is assigned in init. It must be set before the first
     * onInstrumentReadings() call, because a member function called earlier in init would read the
     * default 0.
     */
    private var lastPressureAt: Long

    init {
        // A saved snapshot takes priority. freshStart() runs only when the store returns null.
        val snapshot = store.load()
        if (snapshot != null) {
            restore(snapshot)
        } else {
            freshStart()
        }
        // Seeds device state from the repository's current value so the synchronous steps below
        // see instrument data before the first collected emission.
        devices.instruments = instruments.state.value
        lastInstrumentError = instruments.state.value.error
        // Comes after restore/freshStart so the remembered assignments and the default measurement
        // bearing apply to the bearings just loaded.
        restoreRememberedAssignments()
        selectDefaultMeasurementBearing()
        // 마지막 압력 수신 시각: 이미 받은 샘플의 최신 타임스탬프 - 1
        lastPressureAt = (instruments.state.value.devices
            .flatMap { it.pressureSamples }
            .maxOfOrNull { it.timestamp } ?: 1L) - 1L
        // Handles the instrument state already present at construction. It runs only after the
        // stored or fresh session, the remembered assignments, the default bearing and
        // lastPressureAt are all in place.
        onInstrumentReadings()
        // The collection runs in viewModelScope, so it stops when the ViewModel is cleared. Each
        // emitted state replaces devices.instruments before onInstrumentReadings() runs.
        viewModelScope.launch {
            instruments.state.collect { state ->
                devices.instruments = state
                onInstrumentReadings()
            }
        }
    }
}
