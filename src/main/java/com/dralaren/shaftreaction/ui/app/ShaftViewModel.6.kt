package com.dralaren.shaftreaction.ui.app

import android.app.Application
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.lifecycle.AndroidViewModel
import com.dralaren.shaftreaction.shaft.CorrectionEvent
import com.dralaren.shaftreaction.shaft.DeviceSnapshot
import com.dralaren.shaftreaction.shaft.Fmt
import com.dralaren.shaftreaction.shaft.Phase
import com.dralaren.shaftreaction.shaft.PressureUnit
import com.dralaren.shaftreaction.shaft.Sample
import com.dralaren.shaftreaction.shaft.Tone
import com.dralaren.shaftreaction.shaft.bearingRangeError
import com.dralaren.shaftreaction.shaft.factorError
import com.dralaren.shaftreaction.shaft.targetReactionError
import kotlin.math.abs

class ShaftViewModel(application: Application) : AndroidViewModel(application) {
    val bearings = mutableStateListOf<Bearing>()
    val records = mutableStateListOf<Sample>()
    val corrections = mutableStateListOf<CorrectionEvent>()
    val devices = DeviceState()
    val notices = NoticeCenter()
    val barTable = BarReadingTable()
    private val gaugeOffsets = mutableStateMapOf<String, Double>()
    private val gaugeOffsetDirections = mutableMapOf<String, Int>()
    private var currentSessionId: String? = null
    private var segment = 0
    private var hasManualChange = false
    private var measurementStartCount = 0

    fun bearingChoiceState(bearing: Bearing): ToneText {
        val mapped = mappingIsApplied(bearing)
        val connected = devices.describe(bearing.gaugeId).connected
        // Released implies mapped, so the tone branch order never hides a released gauge behind
        // WARN.
        val released = mapped && !connected && devices.isReleased(bearing.gaugeId)
        val tone = when {
            released -> Tone.NEUTRAL
            !mapped -> Tone.WARN
            connected -> Tone.GOOD
            else -> Tone.BAD
        }
        val text = when {
            // An empty gauge id reports "미지정" before any mapping or connection state.
            bearing.gaugeId.isEmpty() -> "미지정"
            !mapped -> "연결 대기"
            connected -> "연결"
            released -> "연결 해제"
            else -> "연결 끊김"
        }
        return ToneText(text, tone)
    }

    fun homePressureState(): ToneText = devices.homePressureState()

    fun homeGaugeState(): ToneText = devices.homeGaugeState()

    private fun selectDefaultMeasurementBearing(force: Boolean = false) {
        (if (force) bearings.lastOrNull() else pendingBearing ?: bearings.lastOrNull())
            ?.let(::selectMeasurementBearing)
    }

    fun selectMeasurementBearing(bearing: Bearing) {
        if (sessionRunning()) {
            notices.show("현재 측정을 종료한 후 베어링을 변경해 주세요.", "devices")
            return
        }
        // 선택은 측정 대상만 지정하며, 활성 베어링이 없을 때만 활성 베어링으로 삼는다.
        pendingBearingId = bearing.id
        if (activeBearing == null) activeBearingId = bearing.id
        selectedBearingId = bearing.id
        notices.clear()
        syncConditionInputs()
    }

    private fun syncConditionInputs() {
        val bearing = selectedBearing ?: return
        factorText = bearing.factor?.let { Fmt.js(it) } ?: ""
        // 저장된 반력값을 입력 단위로 환산한다.
        targetText = bearing.targetKn?.let { Fmt.trim(it / 9.80665, 4) } ?: ""
        minText = bearing.minReactionKn?.let { Fmt.trim(it / 9.80665, 4) } ?: ""
        maxText = bearing.maxReactionKn?.let { Fmt.trim(it / 9.80665, 4) } ?: ""
        syncGaugeOffsetInput()
        factorInvalid = false
        targetInvalid = false
        rangeInvalid = false
        if (factorError(bearing.snapshot()).isEmpty()) notices.clear("factor")
        if (targetReactionError(bearing.snapshot()).isEmpty()) notices.clear("target")
        if (bearingRangeError(bearing.snapshot()).isEmpty()) notices.clear("range")
    }

    fun onFactorInput(text: String) {
        val bearing = selectedBearing ?: return
        factorText = text
        // Unparsable, infinite or NaN input leaves the factor null.
        bearing.factor = text.trim().toDoubleOrNull()?.takeIf { it.isFinite() }
        showFactorError(factorInvalid)
        invalidateStoredResults(bearing.position)
        requestSave()
    }

    fun onTargetInput(text: String) {
        val bearing = selectedBearing ?: return
        // A negative number is clamped to "0" in both the text and the stored value. Non-numeric,
        // non-empty text is stored as NaN rather than null, so the validator reports it instead of
        // treating the field as unset.
        val neutralized = if (text.toDoubleOrNull() != null && text.toDouble() < 0.0) "0" else text
        targetText = neutralized
        bearing.targetKn = if (text.isEmpty()) null
        else (neutralized.toDoubleOrNull() ?: Double.NaN) * 9.80665
        showTargetError(true)
        invalidateStoredResults(bearing.position)
        requestSave()
    }

    fun onRangeInput(isMin: Boolean, text: String) {
        val bearing = selectedBearing ?: return
        val value = if (text.isEmpty()) null
        else (text.toDoubleOrNull() ?: Double.NaN) * 9.80665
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

    fun onToleranceChange(value: Int) {
        val bearing = selectedBearing ?: return
        bearing.tolerance = value
        invalidateStoredResults(bearing.position)
        requestSave()
    }

    private fun showFactorError(show: Boolean) {
        val message = factorError(selectedBearing?.snapshot())
        factorInvalid = show && message.isNotEmpty()
        when {
            show && message.isNotEmpty() -> notices.show(message, "factor")
            message.isEmpty() -> notices.clear("factor")
        }
    }

    private fun showTargetError(show: Boolean) {
        val message = targetReactionError(selectedBearing?.snapshot())
        targetInvalid = show && message.isNotEmpty()
        when {
            show && message.isNotEmpty() -> notices.show(message, "target")
            message.isEmpty() -> notices.clear("target")
        }
    }

    private fun showRangeError(show: Boolean) {
        val bearing = selectedBearing ?: return
        val message = bearingRangeError(bearing.snapshot())
        rangeInvalid = show && message.isNotEmpty()
        when {
            show && message.isNotEmpty() -> notices.show("${bearing.position}: $message", "range")
            message.isEmpty() -> notices.clear("range")
        }
    }

    private fun requireTargetReactions(bearing: Bearing? = activeBearing ?: pendingBearing): Boolean {
        // The match is by identity, so a bearing that is no longer in the list counts as
        // unselected.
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
        // The bearing is selected before the show*Error calls because they read selectedBearing.
        selectMeasurementBearing(item)
        val factor = factorError(snapshot).isNotEmpty()
        val target = targetReactionError(snapshot).isNotEmpty()
        showFactorError(factor)
        showTargetError(target)
        // A range error is shown only once the factor and target are valid, so one field is
        // flagged at a time.
        showRangeError(!factor && !target)
        return false
    }

    fun changeRamType(type: RamType) {
        if (type == RamType.CUSTOM) {
            customRamVisible = true
            return
        }
        // Re-picking the current type with the custom panel closed does nothing. Non-custom types
        // must carry an area.
        if (type == ramType && !customRamVisible) return
        ramType = type
        customRamVisible = false
        customRamText = ""
        effectiveAreaText = type.area!!
        invalidateStoredResults()
        finalApplied = false
        requestSave()
    }
    fun closeCustomRam() {
        customRamVisible = false
    }
    fun onAreaInput(text: String) {
        effectiveAreaText = text
        invalidateStoredResults()
        finalApplied = false
        requestSave()
    }
    fun changePressureUnit(unit: PressureUnit) {
        pressureUnit = unit
        customBarText = ""
        barStatus = "표시 단위 ${unit.label} · L·D 값은 자동 기록 후 직접 수정할 수 있습니다."
        requestSave()
    }

    fun gaugeOffset(gaugeId: String?): Double = gaugeId?.let { gaugeOffsets[it] } ?: 0.0

    val gaugeOffsetEditable: Boolean
        get() = selectedBearing?.gaugeId?.isNotEmpty() == true && !sessionRunning()

    private fun syncGaugeOffsetInput() {
        val gaugeId = selectedBearing?.gaugeId.orEmpty()
        val offset = gaugeOffset(gaugeId)
        offsetText = if (gaugeId.isEmpty()) "" else Fmt.js(abs(offset))
        // A remembered direction takes precedence over the sign, so a zero offset keeps the
        // direction last chosen. With nothing remembered, zero defaults to +1.
        offsetDirection = gaugeOffsetDirections[gaugeId] ?: if (offset < 0) -1 else 1
    }

    fun applyGaugeOffset(direction: Int? = null) {
        val gaugeId = selectedBearing?.gaugeId.orEmpty()
        if (gaugeId.isEmpty() || sessionRunning()) {
            syncGaugeOffsetInput()
            return
        }
        // Blank input means an offset of 0, not an error.
        val magnitude = if (offsetText.isBlank()) 0.0 else offsetText.trim().toDoubleOrNull()
        if (magnitude == null || !magnitude.isFinite()) {
            syncGaugeOffsetInput()
            notices.show("게이지 오프셋을 숫자로 입력해 주세요.", "devices", true)
            return
        }
        // An explicit direction wins. Otherwise a typed negative number forces -1, and a positive
        // one keeps the current direction.
        val nextDirection = direction ?: if (magnitude < 0) -1 else offsetDirection
        gaugeOffsetDirections[gaugeId] = nextDirection
        // Adding 0.0 turns -0.0 into 0.0, so "0" with direction -1 stores 0.0. "5" with direction
        // -1 stores -5.0.
        gaugeOffsets[gaugeId] = abs(magnitude) * nextDirection + 0.0
        syncGaugeOffsetInput()
        onInstrumentReadings()
        requestSave()
    }

    fun startSelectedBearing() {
        val pending = pendingBearing
        // The settings check runs first and may navigate to bearing selection even while a session
        // is running.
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
        // Unsaved records require confirmation; confirmBearingSwitch continues the switch.
        if (records.isNotEmpty() && !finalApplied) {
            val from = activeBearing?.position ?: "현재 베어링"
            bearingSwitchDialog =
                "${from}에서 ${pending!!.position}(으)로 전환하면 저장하지 않은 분석선·Bar별 임시 값이 초기화됩니다. 수신 원시값은 데이터 이력에 남습니다."
            return
        }
        beginSelectedBearingMeasurement()
    }

    fun confirmBearingSwitch() {
        bearingSwitchDialog = null
        // A session may have started while the dialog was open, so this is checked again.
        if (!sessionRunning()) beginSelectedBearingMeasurement()
    }

    private fun beginSelectedBearingMeasurement() {
        // Archiving must happen before resetMeasurementSession clears the records.
        if (records.isNotEmpty() && !finalApplied) archiveBearingSession()
        activeBearingId = pendingBearingId
        hasManualChange = false
        // This relies on pendingBearingId naming a bearing in the list. The device snapshot is
        // taken before the session reset.
        captureMeasurementDevices(activeBearing!!)
        resetMeasurementSession()
        navigate(Screen.MEASURE)
    }

    private fun captureMeasurementDevices(bearing: Bearing) {
        val moduleId = devices.activeModuleIds.firstOrNull().orEmpty()
        // The offset and bearing settings are frozen here, so later edits do not change this
        // measurement's snapshot.
        deviceSnapshot = DeviceSnapshot(bearing.position, bearing.gaugeId, moduleId, area, bearing.snapshot(), gaugeOffset(bearing.gaugeId))
    }

    private fun beginMeasurementRound() {
        // The round count is never reset here, so labels keep counting across sessions, e.g. "1차",
        // then "2차".
        measurementStartCount++
        activeTest = activeTest.copy(label = "${measurementStartCount}차", round = measurementStartCount)
    }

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

    val canStartLowering: Boolean
        get() = !measurementFinished || (records.any { it.phase == Phase.LIFTING } && records.none { it.phase == Phase.LOWERING })
}
