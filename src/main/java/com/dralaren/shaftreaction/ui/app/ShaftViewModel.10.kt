package com.dralaren.shaftreaction.ui.app

import android.app.Application
import android.bluetooth.BluetoothAdapter
import androidx.compose.runtime.mutableStateListOf
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.dralaren.shaftreaction.shaft.Crank
import com.dralaren.shaftreaction.shaft.Fmt
import com.dralaren.shaftreaction.shaft.PhasePair
import com.dralaren.shaftreaction.shaft.Sag
import com.dralaren.shaftreaction.shaft.Session
import com.dralaren.shaftreaction.shaft.SlopeLine
import com.dralaren.shaftreaction.shaft.defaultReactionMode
import com.dralaren.shaftreaction.shaft.legacyPlotToData
import com.dralaren.shaftreaction.ui.pdf.PdfDoc
import com.dralaren.shaftreaction.ui.pdf.PdfModels
import com.dralaren.shaftreaction.ui.pdf.PdfRenderer
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// This file is an excerpt: it shows the last part of ShaftViewModel, which covers PDF preview and export,
// the delayed save, building and restoring the saved snapshot, and migrating older saved data.
// Members used here that other parts declare:
//   var graphFullscreen: GraphKind?
//   var pdfPreview: PdfDoc?
//   var pdfPage: Int
//   var pdfStatusOverride: String?
//   var testIdText: String
//   var projectText: String
//   var workerText: String
//   var shipType: ShipType
//   var setupSelectedId: Long?
//   var bearingCountText: String
//   var ramType: RamType
//   var effectiveAreaText: String
//   var pressureUnit: PressureUnit
//   var correctionWorker: String
//   var activeTest: TestRecord (private set)
//   fun bearingSnapshots(): List<BearingSnapshot>
//   val _exports: MutableSharedFlow<ExportRequest>
//   val bearings: SnapshotStateList<Bearing>
//   val gaugeOffsets: SnapshotStateMap<String, Double>
//   val sagPreferred, sagExhaust, sagMan: SnapshotStateList<String>
//   val crankReadings: Map<String, SnapshotStateList<String>>
//   val crankMin, crankMax: SnapshotStateList<String>
@OptIn(kotlinx.coroutines.FlowPreview::class)
class ShaftViewModel(application: Application) : AndroidViewModel(application) {
    private val store = AppStore(application)
    private val devices = DeviceState(application)
    private val barTable = BarReadingTable()

    private var testSerial = 0
    private var sessionSerial = 0
    private var bearingSerial = 0L
    private var measurementStartCount = 0

    // --- observable state (Compose reads these) -----------------------------
    private val sessions = mutableStateListOf<Session>()
    private val reportSnapshots = mutableStateListOf<Session>()

    override fun onCleared() {
        // Save synchronously so a still-pending delayed save is not lost.
        store.saveBlocking(snapshot())
        super.onCleared()
    }

    // --- PDF ----------------------------------------------------------------
    fun openCrankPdf() { openPdf(PdfModels.crank(activeTest.id, crankReadings.mapValues { it.value.toList() }, crankMin.toList(), crankMax.toList(), crankResult())) }
    /**
     * Opening a preview closes any fullscreen graph, starts at the first page and clears the
     * status text.
     */
    private fun openPdf(doc: PdfDoc) { graphFullscreen = null; pdfPreview = doc; pdfPage = 0; pdfStatusOverride = null }
    fun closePdf() { pdfPreview = null }
    fun savePdf() {
        // Without an open preview nothing is emitted.
        val doc = pdfPreview ?: return
        pdfStatusOverride = "저장 위치를 선택하면 PDF 파일로 저장합니다."
        // Rendering happens later in the callback, using the context and output stream the export
        // handler passes in.
        _exports.tryEmit(ExportRequest(Exports.safeName(doc.fileName), "application/pdf") { context, out -> PdfRenderer(context).write(doc, out) })
    }

    // --- Sag derived ---------------------------------------------------------

    fun sagResult(): Sag.Result = Sag.calculate(sagPreferred, sagExhaust, sagMan)

    // --- Crank derived -------------------------------------------------------

    fun crankResult(): Crank.Result = Crank.calculate(crankReadings, crankMin, crankMax)

    /**
     * Only the preferred references are reset. The indexed writes require sagPreferred to be at
     * least as long as the defaults.
     */
    private fun resetSagReferences() { Sag.preferredDefaults.forEachIndexed { i, v -> sagPreferred[i] = v } }

    fun onSagEdited() = requestSave()

    // --- persistence ----------------------------------------------------------
    private var saveJob: Job? = null
    /**
     * Each call cancels the pending save, so a burst of edits writes once, 600 ms after the last
     * one. onCleared writes any save still pending.
     */
    fun requestSave() {
        saveJob?.cancel()
        // The snapshot is taken when the delay ends, so it holds the latest state, not the state
        // at the time of the call.
        saveJob = viewModelScope.launch { delay(600); store.save(snapshot()) }
    }
    /**
     * State lists and maps are copied, so later UI edits do not change a snapshot that is being
     * written.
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

    private fun restore(saved: AppSnapshot) {
        // Every field below is read from the migrated snapshot, never from the raw saved one.
        val s = migrate(saved)
        testSerial = s.testSerial; sessionSerial = s.sessionSerial
        bearingSerial = s.bearingSerial
        measurementStartCount = s.measurementStartCount; activeTest = s.activeTest
        sessions.addAll(s.sessions)
        reportSnapshots.addAll(s.reportSnapshots)
        bearings.addAll(s.bearings.map { Bearing.from(it) })
        // BT 주소 형식이 아닌 변위계 ID는 복원 시 폐기해 미매핑 처리.
        for (b in bearings) if (b.gaugeId.isNotEmpty() && !BluetoothAdapter.checkBluetoothAddress(b.gaugeId)) b.gaugeId = ""
        // Seeding here keeps bearings non-empty so first() below cannot throw. The new ids
        // continue from the restored bearingSerial.
        if (bearings.isEmpty()) {
            bearings.addAll(ShipType.LNGC.template!!.map { Bearing(++bearingSerial, it, defaultReactionMode(it)) })
        }
        setupSelectedId = bearings.first().id
        bearingCountText = bearings.size.toString()
        projectText = s.project; workerText = s.worker
        // Reads activeTest, so it must stay after activeTest is assigned above.
        testIdText = activeTest.id
        shipType = s.shipType; ramType = s.ramType; effectiveAreaText = s.effectiveArea
        pressureUnit = s.pressureUnit; barTable.interval = s.barInterval
        correctionWorker = s.correctionWorker
        devices.remembered = s.remembered
        // Only lists of exactly 7 entries are applied; any other size leaves the current values in
        // place.
        s.sagPreferred.takeIf { it.size == 7 }?.forEachIndexed { i, v -> sagPreferred[i] = v }
        s.sagExhaust.takeIf { it.size == 7 }?.forEachIndexed { i, v -> sagExhaust[i] = v }
        s.sagMan.takeIf { it.size == 7 }?.forEachIndexed { i, v -> sagMan[i] = v }
        // Saved ids with no matching crank list are dropped. At most 6 values are written, and a
        // shorter list overwrites only the leading entries.
        for ((id, vals) in s.crankReadings) crankReadings[id]?.let { list -> vals.take(6).forEachIndexed { i, v -> list[i] = v } }
        // Only lists of exactly 6 entries are applied.
        s.crankMin.takeIf { it.size == 6 }?.forEachIndexed { i, v -> crankMin[i] = v }
        s.crankMax.takeIf { it.size == 6 }?.forEachIndexed { i, v -> crankMax[i] = v }
        gaugeOffsets.putAll(s.gaugeOffsets)
        // Runs after barTable.interval has been restored from the snapshot.
        barTable.ensureDefaults(0.0)
    }

    companion object {
        private fun migrateSession(s: Session): Session {
            // A record with a raw reading gets its displacement offset back as
            // `displacement - rawDisplacement`, rounded to 4 decimals.
            val records = s.records.map {
                // Records with a zero raw reading keep their stored offset. Example: displacement
                // 1.23456 and raw 1.0 give 0.23456, stored as 0.2346.
                if (it.rawDisplacement != 0.0)
                    it.copy(
                        displacementOffset = Math.round((it.displacement - it.rawDisplacement) * 10000.0) / 10000.0,
                    )
                else it
            }
            // Slope line endpoints stored in legacy plot coordinates are mapped to data coordinates.
            fun mapLine(line: SlopeLine?) = line?.copy(
                start = line.start.legacyPlotToData(),
                end = line.end.legacyPlotToData(),
            )
            val mappedSlopes = PhasePair(
                lifting = mapLine(s.slopes.lifting),
                lowering = mapLine(s.slopes.lowering),
            )
            // Odd columns of each bar reading row hold hundredths and are converted to mm.
            val mappedBarReadings = s.barReadings.map { row ->
                row.mapIndexed { i, v -> if (i % 2 == 1) migrateHundredthsToMm(v) else v }
            }
            return s.copy(
                records = records,
                slopes = mappedSlopes,
                barReadings = mappedBarReadings,
                // The session's displacement offset is taken from its condition.
                displacementOffset = s.condition.displacementOffset,
            )
        }

        private fun migrateHundredthsToMm(value: String): String {
            // Text that does not parse as a number, including blank text, is returned unchanged.
            val numeric = value.trim().toDoubleOrNull() ?: return value
            // Example: "12.345" hundredths gives 1234.5, rounded to 1235, divided by 10000 gives
            // 0.1235 mm. If Fmt.js returns null, the original text is kept.
            return Fmt.js(Math.round(numeric * 100.0) / 10000.0) ?: value
        }
    }

    /**
     * Migrates snapshots saved before version 2: each bearing's displacement offset is moved
     * into the gauge offsets keyed by its gauge id (existing entries are kept), and saved
     * sessions and report snapshots are normalized.
     */
    private fun migrate(s: AppSnapshot): AppSnapshot {
        // The result is stamped version 2, so migrating an already migrated snapshot returns it
        // unchanged.
        if (s.version >= 2) return s
        val gaugeOffsets = s.gaugeOffsets.toMutableMap()
        for (b in s.bearings) {
            if (b.gaugeId.isNotEmpty() && b.displacementOffset != 0.0)
                // Existing gauge offsets win. When several bearings share a gauge id, the first
                // non-zero offset is kept. Zero offsets are never copied.
                gaugeOffsets.putIfAbsent(b.gaugeId, b.displacementOffset)
        }
        return s.copy(
            version = 2,
            sessions = s.sessions.map(::migrateSession),
            reportSnapshots = s.reportSnapshots.map(::migrateSession),
            gaugeOffsets = gaugeOffsets,
        )
    }

    data class MappingStatus(
        val status: ToneText,
        val detail: String,
        val showReconnect: Boolean,
    )
}
