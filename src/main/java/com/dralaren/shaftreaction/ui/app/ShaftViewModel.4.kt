package com.dralaren.shaftreaction.ui.app

import android.app.Application
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.lifecycle.AndroidViewModel
import com.dralaren.shaftreaction.bluetooth.InstrumentModel
import com.dralaren.shaftreaction.bluetooth.InstrumentMonitoring
import com.dralaren.shaftreaction.bluetooth.InstrumentRepository

// Bearing reordering and removal, gauge assignment, device scanning, reconnect and
// disconnect handling, and the setup check that applies device connections.
class ShaftViewModel(application: Application) : AndroidViewModel(application) {
    private val notices: NoticeCenter
    private val devices: DeviceState
    private val instruments: InstrumentRepository
    private val pendingReconnects: MutableSet<String>
    private val bearings: SnapshotStateList<Bearing>

    fun moveSelectedAft() {
        val index = bearings.indexOfFirst { it.id == setupSelectedId }
        if (index >= 0 && index < bearings.lastIndex) {
            // Removing first shifts later items left, so inserting at index + 1 lands after the
            // old neighbour: [A,B,C] with A selected becomes [B,A,C].
            bearings.add(index + 1, bearings.removeAt(index))
            requestSave()
        }
    }

    fun removeSelectedBearing() {
        // At least one bearing always remains.
        if (bearings.size == 1) return
        invalidateStoredResults()
        val removedIndex = bearings.indexOfFirst { it.id == setupSelectedId }
        if (removedIndex < 0) return
        bearings.removeAt(removedIndex)
        // Selects the bearing that moved into the gap, or the new last one. Removing index 2 of 3
        // selects index 1.
        setupSelectedId = bearings[minOf(removedIndex, bearings.lastIndex)].id
        bearingCountText = bearings.size.toString()
        requestSave()
    }

    fun changePressureModule(id: String) {
        if (sessionRunning()) {
            notices.show("측정 종료 후 압력계를 변경해 주세요.", "devices")
            return
        }
        devices.mappedPressureId = id
        rescanDetail = null
    }

    fun assignGauge(bearing: Bearing, gaugeId: String) {
        if (sessionRunning()) {
            notices.show("측정 중에는 변경할 수 없으며 같은 게이지를 중복 지정할 수 없습니다.", "devices")
            return
        }
        // Identity comparison keeps the bearing from conflicting with its own gauge. An empty id
        // clears the assignment and may repeat across bearings.
        if (gaugeId.isNotEmpty() && bearings.any { it !== bearing && it.gaugeId == gaugeId }) {
            notices.show("측정 중에는 변경할 수 없으며 같은 게이지를 중복 지정할 수 없습니다.", "devices")
            return
        }
        bearing.gaugeId = gaugeId
        // Once a gauge is set, the focus hint for this bearing is no longer needed.
        if (gaugeFocusBearingId == bearing.id) gaugeFocusBearingId = null
        rescanDetail = null
    }

    fun scanDevices() {
        if (!sessionRunning() && !devices.instruments.scanning) instruments.startScan()
    }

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

    private fun reconnectAppliedDevices() {
        // Only applied modules that are disconnected and not released one by one are queued, so a
        // user's individual release is respected.
        pendingReconnects +=
            devices.activeModuleIds.filter { id ->
                !devices.describe(id).connected && !devices.isReleased(id)
            }
        requestPendingReconnects()
    }

    val canDisconnectAll: Boolean
        get() =
            !sessionRunning() &&
                (devices.instruments.monitoredCount > 0 ||
                    devices.activeModuleIds.any { devices.describe(it).connected })

    fun disconnectAllDevices() {
        if (sessionRunning()) {
            notices.show("현재 측정을 종료한 후 연결을 해제해 주세요.", "devices")
            return
        }
        pendingReconnects.clear()
        (instruments.targets + devices.activeModuleIds).forEach(instruments::disconnect)
        devices.remembered = null
        // Stays false when nothing was applied, so an empty setup is not marked as released.
        devices.allReleased = devices.activeModuleIds.isNotEmpty()
        devices.releasedIds.clear()
        rescanDetail = null
        notices.clear("devices")
        requestSave()
    }

    fun gaugeConnectionToggleLabel(bearing: Bearing): String? {
        // Null hides the toggle: the mapping is unapplied, everything is released, or no
        // connection is remembered.
        if (!mappingIsApplied(bearing) || devices.allReleased || devices.remembered == null) return null
        val status = devices.describe(bearing.gaugeId)
        // Offers reconnect only for an idle, individually released gauge. A connecting gauge is
        // offered disconnect.
        return if (!status.connected && !status.connecting && devices.isReleased(bearing.gaugeId)) {
            "이 게이지 다시 연결"
        } else {
            "이 게이지 연결 해제"
        }
    }

    fun toggleGaugeConnection(bearing: Bearing) {
        val label = gaugeConnectionToggleLabel(bearing) ?: return
        if (sessionRunning()) {
            notices.show("현재 측정을 종료한 후 연결을 해제해 주세요.", "devices")
            return
        }
        val id = bearing.gaugeId
        // This must match the label text returned by gaugeConnectionToggleLabel exactly.
        if (label == "이 게이지 연결 해제") {
            pendingReconnects.remove(id)
            instruments.disconnect(id)
            if (id !in devices.releasedIds) devices.releasedIds.add(id)
        } else {
            if (!devices.describe(id).detected) {
                notices.show("해당 디지털 게이지가 감지되지 않습니다. 전원과 통신 범위를 확인해 주세요.", "devices")
                return
            }
            devices.releasedIds.remove(id)
            InstrumentMonitoring.connect(getApplication(), id)
        }
        // Keeps the remembered release list in step with the current one. It stays null when
        // nothing is remembered.
        devices.remembered = devices.remembered?.copy(releasedIds = devices.releasedIds.toList())
        rescanDetail = null
        requestSave()
    }

    // Only devices whose model is already known are reconnected; the others stay pending.
    internal fun requestPendingReconnects() {
        // Without connection permission the queue is kept for a later call.
        if (pendingReconnects.isEmpty() || !instruments.hasConnectionPermission()) return
        val ready =
            pendingReconnects.filter { id -> (devices.device(id)?.model?.capacity ?: 0) > 0 }
        pendingReconnects.removeAll(ready.toSet())
        ready.forEach { InstrumentMonitoring.connect(getApplication(), it) }
    }

    private fun applyDeviceConnections(): Boolean {
        if (sessionRunning()) {
            notices.show("측정 종료 후 연결 장치를 변경해 주세요.", "devices")
            return false
        }
        // Checks run in order: empty gauge, duplicates, gauge count, pressure module, detection,
        // device type. The first failure stops the apply.
        bearings.firstOrNull { it.gaugeId.isEmpty() }?.let { empty ->
            showSetupTab(SetupTab.DEVICES)
            gaugeFocusBearingId = empty.id
            notices.show("${empty.position}: 디지털 게이지를 먼저 지정해 주세요.", "devices")
            return false
        }
        val gauges = bearings.map { it.gaugeId }
        if (gauges.toSet().size != gauges.size) {
            showSetupTab(SetupTab.DEVICES)
            notices.show("같은 디지털 게이지를 여러 베어링에 지정할 수 없습니다.", "devices")
            return false
        }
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
        // The pressure module comes first, then gauges in bearing order.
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
        // Records the applied gauge for each bearing id, even when the order changes later.
        bearings.forEach { devices.appliedGaugeAssignments[it.id] = it.gaugeId }
        devices.remembered =
            RememberedConnection(
                1,
                devices.mappedPressureId,
                bearings.map { RememberedBearing(it.position, it.gaugeId) }
            )
        devices.allReleased = false
        devices.releasedIds.clear()
        rescanDetail = null
        notices.clear("devices")
        requestSave()
        return true
    }

    fun completeSetup() {
        // A failed check leaves the screen unchanged.
        if (!applyDeviceConnections()) return
        syncActiveTestMetadata()
        navigate(Screen.BEARING_SELECT)
    }
}
