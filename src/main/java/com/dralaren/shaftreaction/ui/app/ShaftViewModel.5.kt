package com.dralaren.shaftreaction.ui.app

import android.app.Application
import android.bluetooth.BluetoothAdapter
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.lifecycle.AndroidViewModel
import com.dralaren.shaftreaction.bluetooth.InstrumentRepository
import com.dralaren.shaftreaction.shaft.Tone

class ShaftViewModel(application: Application) : AndroidViewModel(application) {
    private lateinit var bearings: SnapshotStateList<Bearing>
    private lateinit var instruments: InstrumentRepository
    private lateinit var devices: DeviceState
    private lateinit var pendingReconnects: MutableSet<String>
    private lateinit var notices: NoticeCenter
    private var debugEntryNoticeShown = false
    private val debugBuild: Boolean

    // Restores the remembered pressure gauge and bearing gauge assignments when they still fit the current bearings.
    private fun restoreRememberedAssignments() {
        val remembered = devices.remembered ?: return
        // The pressure id must stay first. measurementDeviceError and pressureStateText treat
        // activeModuleIds.firstOrNull() as the pressure gauge.
        val restored = listOf(remembered.pressureId) + remembered.bearings.map { it.gaugeId }
        // Restoring is all-or-nothing. Any mismatch in count, position, address format or
        // duplicates leaves the current assignments untouched.
        if (remembered.bearings.size != bearings.size) return
        if (remembered.bearings.indices.any { i ->
                remembered.bearings[i].position != bearings[i].position
            }
        ) return
        // An empty or malformed pressure id fails this check too, so no gauge mapping is restored
        // without a valid pressure id.
        if (restored.any { !BluetoothAdapter.checkBluetoothAddress(it) }) return
        // Only gauge ids are checked for duplicates. Two bearings sharing one gauge abort the
        // restore.
        if (remembered.bearings.map { it.gaugeId }.toSet().size != remembered.bearings.size) return

        devices.mappedPressureId = remembered.pressureId
        devices.activeModuleIds.clear()
        devices.activeModuleIds += restored
        bearings.forEachIndexed { index, bearing ->
            bearing.gaugeId = remembered.bearings[index].gaugeId
            devices.appliedGaugeAssignments[bearing.id] = bearing.gaugeId
        }
        // Released ids that are not part of the restored set are dropped.
        val restoredReleased = remembered.disconnectedIds.filter { it in restored }
        devices.releasedIds.clear()
        devices.releasedIds += restoredReleased
        // Only ids that are not already instrument targets and were not released by the user are
        // queued for reconnection.
        pendingReconnects += restored.filter { it !in instruments.targets && it !in restoredReleased }
    }

    fun mappingIsApplied(bearing: Bearing?): Boolean = bearing != null &&
        devices.mappingIsApplied(bearing.id, bearing.gaugeId)

    /**
     * This is the same order as measurementDeviceError without the pressure check: mapping first,
     * then release, then gauge link.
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

    private fun entryDeviceError(bearing: Bearing): String {
        val measurementError = measurementDeviceError(bearing)
        // An empty result means ready, so entry is allowed.
        if (measurementError.isEmpty()) return measurementError
        // In debug builds only, a missing or idle pressure gauge does not block entry. The gauge
        // alone is checked instead.
        if (!debugBuild) return measurementError
        val gaugeError = gaugeDeviceError(bearing)
        // The notice is shown at most once per ViewModel instance.
        if (gaugeError.isEmpty() && !debugEntryNoticeShown) {
            debugEntryNoticeShown = true
            notices.show(
                "개발용 빌드 · 압력계 없이 측정·분석 화면을 엽니다. 측정 기록은 압력계가 연결되어야 시작됩니다.",
                "debug"
            )
        }
        return gaugeError
    }

    private fun releasedDeviceError(bearing: Bearing?): String {
        val gaugeId = bearing?.gaugeId
        if (devices.allReleased) {
            return "장치 연결이 해제되어 있습니다. 장치 설정에서 설정완료를 눌러 다시 연결해 주세요."
        }
        // An individually released device is reported only while it is actually disconnected.
        if (devices.isReleased(gaugeId) && !devices.describe(gaugeId).connected) {
            return "${bearing!!.position}: 연결 해제된 게이지입니다. 장치 설정에서 다시 연결해 주세요."
        }
        return ""
    }

    /**
     * Checks run in a fixed order: mapping, release, pressure gauge, bearing gauge. Only the first
     * failure is returned, and an empty string means ready.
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
        val gauge = devices.describe(bearing!!.gaugeId)
        if (!gauge.connected || !gauge.receiving) {
            return "${bearing.position}: 디지털 게이지 연결과 수신 상태를 확인해 주세요."
        }
        return ""
    }

    fun mappingStatus(): MappingStatus {
        val assigned = bearings.count { it.gaugeId.isNotEmpty() }
        val active = bearings.isNotEmpty() && bearings.all(::mappingIsApplied)
        val ready = active && devices.allActiveReceiving()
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
        // A disconnected device counts as either released or offline, never both. Weak counts only
        // connected devices.
        val releasedCount = devices.activeModuleIds.count { devices.isReleased(it) && !devices.describe(it).connected }
        val offline = devices.activeModuleIds.count { !devices.describe(it).connected && !devices.isReleased(it) }
        val weak = devices.activeModuleIds.count { devices.describe(it).let { status ->
            status.connected && status.signal.tone == Tone.BAD
        } }
        val state = listOfNotNull(
            if (offline > 0) "${offline}대 연결 끊김" else null,
            if (releasedCount > 0) "${releasedCount}대 연결 해제" else null,
            if (weak > 0) "${weak}대 신호 약함" else null
        )
        // Offline always wins as BAD. GOOD needs ready with no weak and no released devices.
        val tone = when {
            offline > 0 -> Tone.BAD
            ready && weak <= 0 && releasedCount <= 0 -> Tone.GOOD
            else -> Tone.WARN
        }
        val detailText = when {
            offline > 0 -> "장치 전원과 통신 범위를 확인한 뒤 다시 연결하세요."
            releasedCount > 0 && rescanDetail == null && !devices.instruments.scanning -> "개별 해제 장치는 자동 재연결하지 않음 · 해당 목록에서 다시 연결"
            else -> scanDetail
        }
        // Example: not ready, 2 offline and 1 weak gives "연결·수신 확인 필요 · 2대 연결 끊김 · 1대 신호 약함".
        val text = listOf(if (ready) "연결·매핑 적용 완료" else "연결·수신 확인 필요") +
            state
        return MappingStatus(
            ToneText(text.joinToString(" · "), tone),
            detailText,
            offline > 0 && !sessionRunning()
        )
    }

    fun pressureStateText(): ToneText {
        val id = devices.mappedPressureId
        val status = devices.describe(id)
        // The mapped id counts as applied only while it heads activeModuleIds.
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

    fun gaugeStateText(bearing: Bearing): ToneText {
        val status = devices.describe(bearing.gaugeId)
        val applied = mappingIsApplied(bearing)
        // A weak signal is flagged only on an applied, connected, receiving gauge, so it never
        // hides a worse state.
        val weak = applied && status.connected && status.receiving && status.signal.tone == Tone.BAD
        val reading = status.reading?.let { " · $it" } ?: ""
        // Branch order matters. Connecting is checked before disconnected, and a full release is
        // checked before an individual one.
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

}
