package com.dralaren.shaftreaction.ui.app

import android.app.Application
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.dralaren.shaftreaction.bluetooth.GaugeCommandResult
import com.dralaren.shaftreaction.bluetooth.InstrumentRepository
import com.dralaren.shaftreaction.bluetooth.PressureMeasurement
import com.dralaren.shaftreaction.shaft.Fmt
import com.dralaren.shaftreaction.shaft.Phase
import com.dralaren.shaftreaction.shaft.Sample
import com.dralaren.shaftreaction.shaft.applyDisplacementOffset
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.math.max

/*
 * Part of ShaftViewModel: handles measurement phase toggling, live instrument readings,
 * gauge zeroing and bar table edits.
 */

class ShaftViewModel(application: Application) : AndroidViewModel(application) {
    val notices = NoticeCenter()

    private val devices = DeviceState()

    private val instruments = InstrumentRepository(application)

    private val records: SnapshotStateList<Sample> = mutableStateListOf()

    private var segment = 0

    private var lastPressureAt = 0L

    private val barTable = BarReadingTable()

    private var zeroRequest: Pair<String, Long>? = null

    private var zeroTimeout: Job? = null

    fun toggleLifting() =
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
                        // Keeps the previous bearing's records unless they were already finalised,
                        // before the session reset clears them.
                        if (records.isNotEmpty() && !finalApplied) archiveBearingSession()
                        captureMeasurementDevices(activeBearing!!)
                        beginMeasurementRound()
                        resetMeasurementSession()
                        measurePhase = MeasurePhase.LIFTING
                        segment = 1
                        finalApplied = false
                        // Pressure samples buffered before this moment are skipped by the
                        // timestamp filter in onInstrumentReadings.
                        lastPressureAt = System.currentTimeMillis()
                        barStatus = "Lifting 측정 중 · 설정 압력을 상승 통과하면 L값을 기록합니다."
                    }
                }
            }
        }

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
                        // Lowering gets its own segment number, so its records stay apart from the
                        // Lifting records of the same round.
                        segment += 1
                        // The first Lowering capture compares against the last Lifting record,
                        // relabelled with the new phase and segment. It is null when nothing was
                        // recorded.
                        barTable.previousCaptureSample = records.lastOrNull()?.copy(phase = Phase.LOWERING, segment = segment)
                        lastPressureAt = System.currentTimeMillis()
                        barStatus = "Lowering 측정 중 · 설정 압력을 하강 통과하면 D값을 기록합니다."
                    }
                }
            }
        }

    private fun stopMeasurementPhase() {
        measurePhase = MeasurePhase.ENDED

        barTable.previousCaptureSample = null

        archiveBearingSession()

        barStatus = "측정 구간 종료 · 기록된 L·D 값은 유지됩니다. 아래에서 분석·보정을 진행하세요."
    }

    private fun liveBearing(): Bearing? = activeBearing ?: pendingBearing

    /**
     * While a session runs, the module captured at its start is used, not whichever module is
     * active now.
     */
    private fun livePressureId(): String? = deviceSnapshot?.takeIf { sessionRunning() }?.pressureId ?: devices.activeModuleIds.firstOrNull()

    private fun liveGaugeId(): String? = deviceSnapshot?.takeIf { sessionRunning() }?.gaugeId ?: liveBearing()?.gaugeId

    private fun liveOffset(gaugeId: String?): Double {
        // The session's stored offset applies only while it runs and for the same gauge; otherwise
        // the gauge's current offset is used.
        val snapshot = deviceSnapshot?.takeIf { sessionRunning() && it.gaugeId == gaugeId }
        return snapshot?.displacementOffset ?: gaugeOffset(gaugeId)
    }

    private fun gaugeRaw(id: String?): Double? {
        val info = devices.describe(id)

        // Null when the gauge is disconnected or has no samples. A reading is formatted to three
        // decimals and parsed back.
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

    private fun onInstrumentReadings() {
        // A device fault ends the phase before this batch is recorded, because sessionRunning() is
        // checked again for each sample.
        if (sessionRunning()) {
            val error = measurementDeviceError(activeBearing)

            if (error.isNotEmpty()) {
                stopMeasurementOnDeviceError(error)
            }
        }

        confirmGaugeZero()

        val raw = gaugeRaw(liveGaugeId())

        val samples =
            devices.device(livePressureId())?.pressureSamples.orEmpty().filter { it.timestamp > lastPressureAt }

        samples.forEach { measurement ->

            lastPressureAt = measurement.timestamp

            // Every new pressure sample in this batch is paired with the same latest gauge
            // reading, and nothing is recorded when the gauge gives no reading.
            if (sessionRunning() && raw != null) recordSample(measurement, raw)
        }

        val pressureInfo = devices.describe(livePressureId())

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
                pressureReceived = pressureInfo.connected && pressureInfo.receiving,

                gaugeReceived = raw != null,
            )
    }

    private fun recordSample(
        pressure: PressureMeasurement,
        raw: Double,
    ) {
        val phase = currentPhase()
        val activeSnapshot = deviceSnapshot
        // With no device snapshot the raw reading is stored without an offset.
        val offset = activeSnapshot?.displacementOffset ?: 0.0

        val sample =
            Sample(
                pressure = pressure.bar,

                displacement = applyDisplacementOffset(raw, offset),

                rawDisplacement = raw,

                phase = phase,

                segment = segment,

                timestamp = pressure.timestamp,

                bearingName = activeSnapshot?.bearingName,

                pressureModuleId = activeSnapshot?.pressureId,

                gaugeModuleId = activeSnapshot?.gaugeId,

                offset = offset,
            )

        peakPressureBar = max(peakPressureBar, sample.pressure)

        records += sample

        appendAnalysisSample(sample)

        captureBar(sample)
    }

    private fun stopMeasurementOnDeviceError(error: String) {
        measurePhase = MeasurePhase.ENDED

        // Same ending as stopMeasurementPhase, plus a notice with the device error.
        barTable.previousCaptureSample = null

        archiveBearingSession()

        barStatus = "장치 오류로 기록 중단 · 기록된 L·D 값은 유지됩니다."

        notices.show("$error 측정 기록을 중단했습니다. 연결 확인 후 다시 시작하세요.", "devices")
    }

    private fun zeroTargetGauge(): String? =
        (
            deviceSnapshot
                ?.takeIf { activeBearing != null }
                ?.gaugeId
                ?: liveBearing()?.gaugeId
        )?.ifEmpty { null }

    fun setGaugeZero() {
        // Zeroing moves the displacement baseline, so it is refused while Lifting or Lowering is
        // recording.
        if (!measurementFinished) {
            notices.show(
                "${if (measurePhase == MeasurePhase.LIFTING) "Lifting" else "Lowering"} 측정을 먼저 종료한 뒤 SET 0을 눌러 주세요.",
                "measurement",
            )
            return
        }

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

            when (instruments.sendGaugeZero(gaugeId)) {
                GaugeCommandResult.SENT -> {
                    zeroRequest = gaugeId to System.currentTimeMillis()

                    // A repeated SET 0 replaces the earlier timeout, so only the newest request
                    // can report a missing response.
                    zeroTimeout?.cancel()

                    // Report a missing zero confirmation if no reading has confirmed it within 3 seconds
                    zeroTimeout =
                        viewModelScope.launch {
                            delay(3_000L)

                            val pending = zeroRequest

                            // Reports only while this gauge's request is still pending; a
                            // confirmation or a newer request has already replaced or cleared it.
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

    private fun confirmGaugeZero() {
        val pending = zeroRequest ?: return

        val (gaugeId, requestedAt) = pending

        val update =
            devices
                .device(gaugeId)
                ?.samples
                .orEmpty()
                .any { it.timestamp > requestedAt && kotlin.math.abs(it.millimeters) < .0005 }

        if (update) {
            zeroRequest = null

            zeroTimeout?.cancel()

            notices.show("${devices.label(gaugeId)} 게이지를 0으로 설정했습니다.", "measurement")
        }
    }

    /**
     * Any phase other than LOWERING is recorded as LIFTING.
     */
    private fun currentPhase(): Phase = if (measurePhase == MeasurePhase.LOWERING) Phase.LOWERING else Phase.LIFTING

    private fun captureBar(sample: Sample) {
        barTable.capture(sample, pressureUnit)?.let { barStatus = it }
    }

    private fun resetBarCaptures() {
        barTable.resetCaptures(records)

        barStatus = "새 세션 · L값은 가압 시, D값은 감압 시 자동 기록되며 직접 수정할 수 있습니다."
    }

    fun changeBarInterval(value: Int) {
        // Raw records are passed in so the default rows can be rebuilt from them.
        barTable.changeInterval(value, records)

        barStatus = "기본 간격 $value bar 적용 · 기본 행을 다시 구성했습니다. 원시 측정 기록과 추가 행은 유지됩니다."
    }

    fun addBarRow() {
        val (cleared, status) = barTable.add(customBarText, pressureUnit)

        barStatus = status

        // The input is cleared only when the table accepted the row, so rejected text stays for
        // correction.
        if (cleared) customBarText = ""
    }

    fun deleteBarRow(row: BarRow) {
        barStatus = barTable.delete(row)
    }

    fun editBarValue(
        row: BarRow,
        phase: Phase,
        text: String,
    ) {
        barStatus = barTable.editValue(row, phase, text)
    }

    fun editBarPressure(
        row: BarRow,
        phase: Phase,
        text: String,
    ) {
        barTable.editPressure(row, phase, text, pressureUnit)
    }
}
