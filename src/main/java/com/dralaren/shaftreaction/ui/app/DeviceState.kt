/*
 * Holds Compose-observable device state and derives per-module status and home-screen summaries
 * from it. Modules are built from the current InstrumentState devices and matched by address.
 * describe builds the ModuleStatus that the option labels, receiving checks and home summaries all
 * read. activeModuleIds is ordered: its first entry is treated as the pressure module and the rest
 * as gauges, so callers must keep that order. The release flags only change how modules that are
 * not connected are labelled.
 */
package com.dralaren.shaftreaction.ui.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.dralaren.shaftreaction.bluetooth.ConnectionState
import com.dralaren.shaftreaction.bluetooth.InstrumentDevice
import com.dralaren.shaftreaction.bluetooth.InstrumentState
import com.dralaren.shaftreaction.shaft.Fmt
import com.dralaren.shaftreaction.shaft.Tone
import com.dralaren.shaftreaction.shaft.classifyRssi

class DeviceState {
    var instruments by mutableStateOf(InstrumentState())
    val activeModuleIds = mutableStateListOf<String>()
    val appliedGaugeAssignments = mutableStateMapOf<Long, String>()
    var mappedPressureId by mutableStateOf("")
    var remembered: RememberedConnection? = null
    var allReleased by mutableStateOf(false)
    val releasedIds = mutableStateListOf<String>()

    val pressureModules: List<DeviceModule> get() = modules(ModuleKind.PRESSURE)
    val displacementModules: List<DeviceModule> get() = modules(ModuleKind.GAUGE)

    /**
     * An id counts as released when it is listed in releasedIds, or when allReleased is set and
     * the id is still active; null or empty ids never do.
     */
    fun isReleased(id: String?): Boolean =
        !id.isNullOrEmpty() && ((allReleased && id in activeModuleIds) || id in releasedIds)

    /**
     * Devices whose model maps to no module are dropped, and sorting by title then id keeps the
     * order stable when titles repeat.
     */
    private fun modules(kind: ModuleKind): List<DeviceModule> =
        instruments.devices.mapNotNull { it.toModule() }.filter { it.kind == kind }.sortedWith(compareBy({ it.title }, { it.id }))

    fun device(id: String?): InstrumentDevice? = instruments.devices.firstOrNull { it.address == id }
    fun module(id: String?): DeviceModule? = device(id)?.toModule()
    /**
     * Falls back to the raw id when no module matches, and to an empty string for a null or empty
     * id.
     */
    fun label(id: String?): String = if (id.isNullOrEmpty()) "" else module(id)?.label ?: id

    fun pressureOptionLabel(module: DeviceModule): String {
        val status = describe(module.id)
        return listOfNotNull(module.label, pressureRange(module.model), if (status.detected) "RSSI ${status.rssiText}" else "미감지").joinToString(" · ")
    }

    fun describe(id: String?): ModuleStatus {
        val device = device(id)
        val state = device?.state ?: ConnectionState.DISCONNECTED
        val connected = state in LINKED
        val configuring = state == ConnectionState.CONFIGURING
        val connecting = state == ConnectionState.CONNECTING
        // A device is recent if it was last seen within DETECT_WINDOW_MILLIS of now; a missing
        // lastSeenAt means not recent.
        val recent = device?.lastSeenAt?.let { System.currentTimeMillis() - it <= DETECT_WINDOW_MILLIS } ?: false
        // An RSSI of 0 is treated as absent, and RSSI is kept only while the device is linked or
        // recently seen.
        val rssi = device?.takeIf { it.rssi != 0 && (connected || recent) }?.rssi
        // Shows the latest sample while linked: pressure models give bar with psi, so 10.0 bar
        // reads "10.0 bar (145.0 psi)"; other models give millimetres to three decimals.
        val value = device?.takeIf { connected }?.let {
            if (it.model.isRalston()) it.pressureSamples.lastOrNull()?.let { sample -> "${Fmt.fixed(sample.bar, 1)} bar (${Fmt.fixed(sample.bar * PSI_PER_BAR, 1)} psi)" }
            else it.samples.lastOrNull()?.let { sample -> "${Fmt.fixed(sample.millimeters, 3)} mm" }
        }
        // Configuring is folded in with connecting, and READY is tested on its own, apart from the
        // wider LINKED set.
        return ModuleStatus(connected || configuring || connecting || recent, configuring || connecting, connected, state == ConnectionState.READY, classifyRssi(rssi), rssi?.let { "$it dBm" } ?: "미확인", value, device?.error)
    }

    fun isGauge(id: String?) = module(id)?.kind == ModuleKind.GAUGE
    fun isPressure(id: String?) = module(id)?.kind == ModuleKind.PRESSURE
    /**
     * Applied only while the stored gauge for this bearing matches, that gauge is still active,
     * and the mapped pressure id is still the first active id.
     */
    fun mappingIsApplied(bearingId: Long, gaugeId: String?) = !gaugeId.isNullOrEmpty() && appliedGaugeAssignments[bearingId] == gaugeId && mappedPressureId == activeModuleIds.firstOrNull() && gaugeId in activeModuleIds
    fun allActiveReceiving() = activeModuleIds.isEmpty() || activeModuleIds.all { describe(it).let { s -> s.connected && s.receiving } }

    fun homePressureState(): ToneText {
        val id = activeModuleIds.firstOrNull() ?: return ToneText("미연결", Tone.BAD)
        val status = describe(id)
        // Order matters: a released module that is not connected reads as released rather than
        // lost, and connecting is checked before the plain disconnected case.
        return when {
            isReleased(id) && !status.connected -> ToneText("연결 해제", Tone.NEUTRAL)
            status.connecting -> ToneText("연결 중", Tone.WARN)
            !status.connected -> ToneText("연결 끊김", Tone.BAD)
            !status.receiving -> ToneText("수신 확인 필요", Tone.WARN)
            else -> ToneText(status.signal.label, status.signal.tone)
        }
    }

    fun homeGaugeState(): ToneText {
        val gauges = activeModuleIds.drop(1)
        if (gauges.isEmpty()) return ToneText("미연결", Tone.BAD)
        if (allReleased && gauges.none { describe(it).connected }) return ToneText("연결 해제", Tone.NEUTRAL)
        val statuses = gauges.map(::describe)
        val connected = statuses.count { it.connected }
        val connecting = statuses.count { it.connecting }
        // Released gauges exclude connected and connecting ones, so disconnected is the remainder;
        // with 3 gauges, 1 connected, 1 connecting and 1 released, disconnected is 0.
        val released = gauges.indices.count { index -> isReleased(gauges[index]) && !statuses[index].connected && !statuses[index].connecting }
        val disconnected = gauges.size - connected - connecting - released
        val noData = statuses.count { it.connected && !it.receiving }
        val weak = statuses.count { it.connected && it.receiving && it.signal.tone == Tone.BAD }
        // Only one exception is shown, by priority: missing data, then weak signal, then released.
        val exceptionText = when {
            noData > 0 -> " · 수신 확인 ${noData}대"
            weak > 0 -> " · 신호 약함 ${weak}대"
            released > 0 -> " · 해제 ${released}대"
            else -> ""
        }
        // A single disconnected gauge makes the whole summary bad.
        val tone = when {
            disconnected > 0 -> Tone.BAD
            connecting > 0 || noData > 0 || weak > 0 || released > 0 -> Tone.WARN
            else -> Tone.GOOD
        }
        return ToneText("연결 $connected / ${gauges.size}대$exceptionText", tone)
    }

    companion object {
        /**
         * Sightings older than this no longer count as detected.
         */
        const val DETECT_WINDOW_MILLIS = 60_000L
        private val LINKED = setOf(ConnectionState.READY, ConnectionState.UART_READY, ConnectionState.PROTOCOL_REQUIRED)
    }
}
