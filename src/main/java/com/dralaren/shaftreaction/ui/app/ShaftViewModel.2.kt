package com.dralaren.shaftreaction.ui.app

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import com.dralaren.shaftreaction.shaft.AnalysisAxes
import com.dralaren.shaftreaction.shaft.DeviceSnapshot
import com.dralaren.shaftreaction.shaft.Phase
import com.dralaren.shaftreaction.shaft.PhasePair
import com.dralaren.shaftreaction.shaft.PressureUnit
import com.dralaren.shaftreaction.shaft.RemeasureDecision
import com.dralaren.shaftreaction.shaft.Sample
import com.dralaren.shaftreaction.shaft.Session
import com.dralaren.shaftreaction.shaft.SlopeLine
import com.dralaren.shaftreaction.shaft.TestRecord
import com.dralaren.shaftreaction.ui.pdf.PdfDoc
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * The constructor is private, so instances can only be built from inside this class. The scanner
 * and client may be null.
 */
class ShaftViewModel private constructor(
    app: Application,
    private val store: SessionStore,
    private val bleScanner: BleScanner?,
    private val bleClient: BleClient?,
    private val ownsBle: Boolean = true,
    startScan: Boolean = true,
) : AndroidViewModel(app) {

    val notices = NoticeCenter()
    val devices = DeviceState()
    val barTable = BarReadingTable()

    // Export requests are emitted here and collected by the UI
    private val _exports = MutableSharedFlow<ExportRequest>()
    /**
     * With no replay or extra buffer, a request emitted while nothing is collecting is dropped,
     * and emit suspends until every current collector has taken it.
     */
    val exports: SharedFlow<ExportRequest> = _exports.asSharedFlow()

    // ==== navigation / overlays ====
    var screen by mutableStateOf(Screen.SETUP)
        private set
    var setupTab by mutableStateOf(SetupTab.TEST)
    var reportTab by mutableStateOf(ReportTab.DATA)
    var scrollResetSignal by mutableIntStateOf(0)
        private set
    var graphFullscreen by mutableStateOf<GraphKind?>(null)
    var pdfPreview: PdfDoc? by mutableStateOf(null)
    var pdfPage by mutableIntStateOf(0)
    var pdfStatusOverride by mutableStateOf<String?>(null)
    var newTestDialog by mutableStateOf(false)
    var resetDialog by mutableStateOf<ResetDialog?>(null)
    var bearingSwitchDialog by mutableStateOf<String?>(null)

    // ==== test setup ====
    var testIdText by mutableStateOf(activeTest0.testId)
    var projectText by mutableStateOf(activeTest0.project)
    var workerText by mutableStateOf(activeTest0.worker)
    var shipType by mutableStateOf(activeTest0.shipType)
    var customShipVisible by mutableStateOf(activeTest0.customShipVisible)
    var customShipText by mutableStateOf(activeTest0.customShip)
    /**
     * Starts empty even when activeTest0 has bearings.
     */
    val bearings = mutableStateListOf<Bearing>()
    /**
     * Null when the loaded test has no bearings.
     */
    var setupSelectedId by mutableStateOf(activeTest0.bearings.firstOrNull()?.id)
    var renamingBearingId by mutableStateOf<Long?>(null)
    /**
     * Fixed default that does not depend on activeTest0.
     */
    var bearingCountText by mutableStateOf("2")
    var rescanDetail by mutableStateOf<String?>(null)
    var gaugeFocusBearingId by mutableStateOf<Long?>(null)
    var selectedBearingId by mutableStateOf(activeTest0.bearings.firstOrNull()?.id)
    var pendingBearingId by mutableStateOf<Long?>(null)
        private set
    var activeBearingId by mutableStateOf<Long?>(null)
        private set
    var ramType by mutableStateOf(activeTest0.ramType)
    var customRamVisible by mutableStateOf(activeTest0.customRamVisible)
    var customRamText by mutableStateOf(activeTest0.customRamType)
    var effectiveAreaText by mutableStateOf(fmt(activeTest0.effectiveAreaMm2))
    var pressureUnit by mutableStateOf(activeTest0.pressureUnit)
    var factorText by mutableStateOf(fmt1(activeTest0.factor))
    var targetText by mutableStateOf(fmt1(activeTest0.targetBar))
    var minText by mutableStateOf(fmt1(activeTest0.minBar))
    var maxText by mutableStateOf(fmt1(activeTest0.maxBar))
    /**
     * All three flags start false whatever the loaded text holds.
     */
    var factorInvalid by mutableStateOf(false)
    var targetInvalid by mutableStateOf(false)
    var rangeInvalid by mutableStateOf(false)

    // ==== gauge offsets ====
    var gaugeOffsetOpen by mutableStateOf(false)
    var offsetText by mutableStateOf(fmt1(activeTest0.factor))
    var offsetDirection by mutableStateOf(activeTest0.offsetDirection)
    val gaugeOffsets =
        mutableStateMapOf<String, Double>().apply { putAll(activeTest0.gaugeOffsets) }

    // ==== measurement ====
    var measurePhase by mutableStateOf(MeasurePhase.READY)
        private set
    val records = mutableStateListOf<Sample>()
    /**
     * Captured once at construction. Only this class can refresh it.
     */
    var deviceSnapshot by mutableStateOf(app.deviceSnapshot())
        private set
    var live by mutableStateOf<LiveReading?>(null)
        private set
    var liveReceived by mutableStateOf<LiveReceived?>(null)
        private set
    /**
     * Double state avoids boxing on each update. It reads 0.0 until a reading raises it.
     */
    var peakPressureBar by mutableDoubleStateOf(0.0)
        private set

    // ==== analysis ====
    val liftingPoints = mutableStateListOf<AnalysisPoint>()
    val loweringPoints = mutableStateListOf<AnalysisPoint>()
    /**
     * Null for a phase means no end step is set for it.
     */
    var displayEndSteps by mutableStateOf<PhasePair<Int?>>(PhasePair(null, null))
        private set
    var slopes by mutableStateOf<PhasePair<SlopeLine?>>(PhasePair(null, null))
        private set
    var manualSlopes by mutableStateOf<Set<Phase>>(emptySet())
        private set
    var finalApplied by mutableStateOf(false)
        private set
    var sharedEndPressure by mutableStateOf<Double?>(null)
        private set
    var selectingCommonEnd by mutableStateOf(false)
        private set
    var commonEndVisible by mutableStateOf(false)
        private set
    var commonEndBar by mutableDoubleStateOf(0.0)
        private set
    var analysisAxes by mutableStateOf<AnalysisAxes?>(null)
        private set
    var rangeStatus by mutableStateOf("범위")
    var barStatus by mutableStateOf("온도보정 안 함")
    var customBarText by mutableStateOf("0")
    var correctionWorker by mutableStateOf("홍길동")
    /**
     * Two instances, so the analysis and sag graphs keep separate zoom.
     */
    val analysisZoom = ZoomState()
    val sagZoom = ZoomState()

    // ==== history / report ====
    var activeTest by mutableStateOf(activeTest0)
        private set
    val sessions = mutableStateListOf<Session>()
    val reportSnapshots = mutableStateListOf<Session>()
    var selectedDataSessionId by mutableStateOf<String?>(null)
    var selectedDataRecordIndex by mutableStateOf<Int?>(null)
    var historyView by mutableStateOf(HistoryView.LIST)
    var remeasureDecision by mutableStateOf(RemeasureDecision.NO)
    var remeasureReason by mutableStateOf("")
    var finalOpinion by mutableStateOf("")
    var reportStatusOverride by mutableStateOf<ToneText?>(null)
    /**
     * Private setter and getter: nothing outside this class can read or clear it.
     */
    private var reportEdited by mutableStateOf(false)
    var reportFocus: ReportFocus? by mutableStateOf(null)
        private set
}
