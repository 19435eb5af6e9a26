/*
 * Manages Bluetooth LE discovery of measuring instruments and their connections, and publishes
 * everything as one InstrumentState flow. Scan results are merged into the device list. A chosen
 * address is registered with the reconnect policy and saved to shared preferences, then
 * attemptConnection creates a Session that owns one GATT connection. From service discovery, a
 * Session takes one of two paths: a queue of descriptor and characteristic steps that ends in
 * READY, or an MTU request, a UART subscription, *IDN? identification and a FETCH3? polling loop.
 * Every GATT callback is posted to the main-thread handler and dropped unless its session and gatt
 * are still current. A failure finishes the session and may schedule a delayed reconnect.
 */
package com.dralaren.shaftreaction.bluetooth

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.BluetoothStatusCodes
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.core.content.ContextCompat
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * The profile supplies the service, characteristic and decoding rules for the non-UART measurement
 * path. The same profile is used for every session this repository opens.
 */
class InstrumentRepository(
    context: Context,
    internal val profile: InstrumentProfile = SylvacDialProfile,
) {
    /**
     * The repository registers a broadcast receiver and keeps the context for its whole life, so
     * it holds the application context rather than whatever context the caller passed.
     */
    private val context = context.applicationContext
    /**
     * Scan and GATT callbacks are posted here, so the maps, flags and mutableState below are read
     * and changed on the main thread.
     */
    internal val handler = Handler(Looper.getMainLooper())
    private val adapter = this.context.getSystemService(BluetoothManager::class.java)?.adapter

    private val mutableState = MutableStateFlow(InstrumentState())
    val state: StateFlow<InstrumentState> = mutableState

    /**
     * Holds at most one live Session per address. The Session is put here before connectGatt, and
     * many guards compare sessions[address] by identity to drop work from a session that has
     * already been replaced.
     */
    internal val sessions = mutableMapOf<String, Session>()
    /**
     * This is the set of target addresses that should stay connected. It is capped at the combined
     * capacity of all models and also supplies the per-address reconnect delays.
     */
    private val reconnect = ReconnectPolicy(capacity = InstrumentModel.totalCapacity)
    /**
     * Holds the pending reconnect Runnable for each address, so a retry can be cancelled
     * individually or all at once. scheduleReconnect uses it to keep no more than one retry queued
     * per address.
     */
    private val retries = mutableMapOf<String, Runnable>()
    private val preferences = this.context.getSharedPreferences("instrument_monitoring", Context.MODE_PRIVATE)

    private var scanner: BluetoothLeScanner? = null
    private var monitoring = false
    private val scanTimeout = Runnable { stopScan() }

    /**
     * Holds the distinct addresses seen since the current scan started. Its size feeds
     * seenAddressCount, and startScan clears it.
     */
    private val scanAddresses = mutableSetOf<String>()

    /**
     * Reacts to the adapter being switched on or off. Turning on reconnects every target, but only
     * while monitoring. Turning off tears sessions down without retries and leaves the targets
     * waiting in RECONNECTING.
     */
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent == null || intent.action != BluetoothAdapter.ACTION_STATE_CHANGED) return

            when (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1)) {
                BluetoothAdapter.STATE_ON -> if (monitoring) {
                    reconnect.addresses.forEach { attemptConnection(it, automatic = true) }
                }

                BluetoothAdapter.STATE_OFF -> {
                    stopScan()
                    cancelRetries()
                    // A copy is iterated because finish removes the session from the map during
                    // the loop.
                    sessions.values.toList().forEach {
                        it.finish("블루투스가 꺼졌습니다. 켜지면 자동 재연결합니다.", retry = false)
                    }
                    // Targets are kept in the policy, so the next STATE_ON broadcast reconnects
                    // them. Until then they are only shown as waiting.
                    reconnect.addresses.forEach {
                        update(it) { device ->
                            device.copy(
                                state = ConnectionState.RECONNECTING,
                                error = "블루투스가 켜지기를 기다리고 있습니다.",
                            )
                        }
                    }
                }
            }
        }
    }

    init {
        // Restores the saved targets as plain device entries at construction. Invalid addresses
        // are dropped, and the list is cut to totalCapacity. No connection is attempted until
        // resumeMonitoring.
        val saved = preferences.getStringSet("addresses", emptySet())
            .orEmpty()
            .filter(BluetoothAdapter::checkBluetoothAddress)
        mutableState.value = InstrumentState(devices = saved.take(InstrumentModel.totalCapacity).map(::savedDevice))
        ContextCompat.registerReceiver(
            this.context,
            receiver,
            IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED),
            ContextCompat.RECEIVER_EXPORTED,
        )
    }

    /**
     * Results arrive on a binder thread and are posted to the handler. A result that lands after
     * stopScan has set scanning to false is discarded.
     */
    private val scanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            handler.post {
                if (!state.value.scanning) {
                    return@post
                }

                // The advertised name is preferred when it is not blank, and the cached device
                // name is the fallback, so the name may be empty.
                val name = result.scanRecord?.deviceName?.takeIf(String::isNotBlank)
                    ?: result.device.name
                    .orEmpty()
                val serviceUuids = result.scanRecord?.serviceUuids?.map { it.uuid } ?: emptyList()
                val address = result.device.address
                // add returns true only for an address not yet seen in this scan, so the count is
                // updated once per address.
                if (scanAddresses.add(address)) {
                    mutableState.value = state.value.copy(seenAddressCount = scanAddresses.size)
                }
                val existing = state.value.devices.firstOrNull { it.address == address }
                val manufacturerIds = result.scanRecord?.manufacturerSpecificData?.let { data ->
                    (0 until data.size()).map(data::keyAt).toSet()
                }.orEmpty()
                // Keeps a result only if scanCandidate recognises it, or if the address is already
                // listed with a model other than UNKNOWN_BLE. Anything else is dropped before it
                // reaches the list.
                val scannedModel = InstrumentModel.scanCandidate(name, serviceUuids, manufacturerIds)
                    ?: existing?.model?.takeIf { it != InstrumentModel.UNKNOWN_BLE }
                    ?: return@post
                val unnamedDevice = "이름 없는 BLE 장비"
                // Logs only on the first sighting, or when an entry listed under the placeholder
                // name finally advertises a real name. This avoids a log line for every
                // advertisement.
                if (existing == null || (existing.name == unnamedDevice && name.isNotBlank())) {
                    Log.d(
                        "InstrumentScan",
                        "address=$address name=$name services=$serviceUuids model=$scannedModel",
                    )
                }
                // An existing entry keeps its name unless a non-blank name arrived, and keeps its
                // model unless that model is UNKNOWN_BLE. RSSI and lastSeenAt are always
                // refreshed.
                val device = existing?.copy(
                    name = name.ifBlank { existing.name },
                    rssi = result.rssi,
                    model = if (existing.model == InstrumentModel.UNKNOWN_BLE) scannedModel else existing.model,
                    lastSeenAt = System.currentTimeMillis(),
                ) ?: InstrumentDevice(
                    address = address,
                    name = name.ifBlank { unnamedDevice },
                    rssi = result.rssi,
                    model = scannedModel,
                    lastSeenAt = System.currentTimeMillis(),
                )
                // The device is removed and appended, so the most recently heard device moves to
                // the end of the list.
                mutableState.value = state.value.copy(
                    devices = state.value.devices.filterNot { it.address == address } + device,
                )
            }
        }

        // A scan failure ends the scan and shows the error code. Nothing restarts the scan
        // automatically.
        override fun onScanFailed(errorCode: Int) {
            handler.post {
                stopScan()
                reportError("BLE 검색 실패 ($errorCode). 잠시 후 다시 시도하세요.")
            }
        }
    }

    val targets: Set<String>
        get() = reconnect.addresses

    /**
     * Before Android 12 no runtime connect permission exists, so this returns true.
     */
    fun hasConnectionPermission(): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
            ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) ==
            PackageManager.PERMISSION_GRANTED

    /**
     * The checks run in this order: permissions, adapter present, adapter enabled, then location
     * services (scans only). The first failing check reports its own error and returns false.
     * Scans need the full requiredPermissions set. Connections need only BLUETOOTH_CONNECT on
     * Android 12 and later, and nothing before that.
     */
    private fun available(forScan: Boolean = false): Boolean {
        val permissions = if (forScan) requiredPermissions() else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            arrayOf(Manifest.permission.BLUETOOTH_CONNECT)
        } else {
            emptyArray()
        }
        if (permissions.any { ContextCompat.checkSelfPermission(context, it) != PackageManager.PERMISSION_GRANTED }) {
            reportError("주변 기기 및 정확한 위치 권한을 허용하세요. 위치 권한은 BLE 광고 검색에 사용합니다.")
            return false
        }
        if (adapter == null) {
            reportError("이 기기는 BLE를 지원하지 않습니다.")
            return false
        }
        // If reading isEnabled throws a SecurityException, the adapter is treated as disabled.
        if (try { !adapter.isEnabled } catch (_: SecurityException) { true }) {
            reportError("블루투스를 켠 후 다시 검색하세요.")
            return false
        }
        if (forScan && !context.getSystemService(LocationManager::class.java)!!.isLocationEnabledCompat()) {
            reportError("위치 서비스를 켜야 전체 BLE 광고 검색이 가능합니다.")
            return false
        }
        return true
    }

    /**
     * From API 28 the single isLocationEnabled flag is used. Older versions count location as on
     * if either the GPS or the network provider is enabled.
     */
    private fun LocationManager.isLocationEnabledCompat(): Boolean =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            isLocationEnabled
        } else {
            isProviderEnabled(LocationManager.GPS_PROVIDER) || isProviderEnabled(LocationManager.NETWORK_PROVIDER)
        }

    /**
     * Only the error field changes. The message stays until something else clears or replaces it.
     */
    fun reportError(message: String) {
        mutableState.value = state.value.copy(error = message)
    }

    /**
     * A second call while a scan is running does nothing. scanning, the seen count and the error
     * are reset before startScan, so results posted right away pass the scanning check.
     */
    fun startScan() {
        if (state.value.scanning || !available(forScan = true)) {
            return
        }

        try {
            scanner = adapter?.bluetoothLeScanner
            if (scanner == null) {
                reportError("BLE 검색을 시작할 수 없습니다.")
                return
            }
            mutableState.value = state.value.copy(scanning = true, seenAddressCount = 0, error = null)
            scanAddresses.clear()
            scanner?.startScan(
                null,
                ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).apply {
                    // Legacy-only scanning is turned off only when the adapter supports extended
                    // advertising, so extended advertisements can also be received.
                    if (adapter?.isLeExtendedAdvertisingSupported == true) {
                        setLegacy(false)
                    }
                }.build(),
                scanCallback,
            )
            // The scan stops by itself after 30 s. stopScan cancels this timer, so a manual stop
            // does not leave it pending.
            handler.postDelayed(scanTimeout, 30_000)
        } catch (_: SecurityException) {
            stopScan()
            reportError("블루투스 권한을 확인하세요.")
        } catch (_: IllegalStateException) {
            stopScan()
            reportError("블루투스 검색을 시작하지 못했습니다.")
        }
    }

    /**
     * This also works when no scan is running: scanner is null, so the stop call is skipped, and
     * only the flag is reset. Exceptions from stopping are ignored, so the state still ends with
     * scanning false.
     */
    fun stopScan() {
        handler.removeCallbacks(scanTimeout)
        try {
            scanner?.stopScan(scanCallback)
        } catch (_: SecurityException) {
        } catch (_: IllegalStateException) {
        }
        scanner = null
        mutableState.value = state.value.copy(scanning = false)
    }

    /**
     * Replaces only the entry with a matching address. If no device has that address, the list is
     * rebuilt unchanged.
     */
    internal fun update(
        address: String,
        transform: (InstrumentDevice) -> InstrumentDevice,
    ) {
        mutableState.value = state.value.copy(
            devices = state.value.devices.map { if (it.address == address) transform(it) else it },
        )
    }

    /**
     * Builds a device from preferences. The name falls back to a default, RSSI starts at 0, and
     * the stored model name goes through InstrumentModel.fromSaved.
     */
    private fun savedDevice(address: String) =
        InstrumentDevice(
            address = address,
            name = preferences.getString("name_$address", "장비") ?: "장비",
            rssi = 0,
            model = InstrumentModel.fromSaved(preferences.getString("model_$address", null)),
        )

    /**
     * A model can be chosen only for a device that is not a target, is DISCONNECTED, and is given
     * a model with nonzero capacity. Collected data is cleared, but samples survive when the same
     * model is chosen again.
     */
    fun selectModel(address: String, model: InstrumentModel) {
        val device = state.value.devices.firstOrNull { it.address == address } ?: return
        if (address in reconnect || device.state != ConnectionState.DISCONNECTED || model.capacity == 0) return
        update(address) {
            it.copy(
                model = model,
                samples = if (it.model == model) it.samples else emptyList(),
                gattDetails = emptyList(),
                pressureSamples = emptyList(),
                uartDetails = emptyList(),
                error = null,
            )
        }
    }

    /**
     * Rewrites preferences from scratch: clear removes every key, then the target set and each
     * target's name and model are written. The inner apply() is the editor's own commit call
     * inside Kotlin's apply block. monitoredCount is then synced to the policy.
     */
    private fun persistTargets() {
        preferences.edit().clear().putStringSet("addresses", reconnect.addresses).apply {
            state.value.devices
                .filter { it.address in reconnect }
                .forEach {
                    putString("name_${it.address}", it.name)
                    putString("model_${it.address}", it.model.name)
                }
            apply()
        }
        mutableState.value = state.value.copy(monitoredCount = reconnect.addresses.size)
    }

    /**
     * Turns monitoring on and re-selects the saved targets that canSelectInstrument still allows.
     * Addresses missing from the list are added first, so first{} below always finds them.
     * Everything is then persisted, and every target gets a connection attempt.
     */
    fun resumeMonitoring() {
        monitoring = true
        val saved = preferences.getStringSet("addresses", emptySet())
            .orEmpty()
            .filter(BluetoothAdapter::checkBluetoothAddress)
            .take(InstrumentModel.totalCapacity)

        saved.forEach { address ->
            if (state.value.devices.none { it.address == address }) {
                mutableState.value = state.value.copy(devices = state.value.devices + savedDevice(address))
            }
            val device = state.value.devices.first { it.address == address }
            if (canSelectInstrument(device, state.value.devices, reconnect.addresses)) {
                reconnect.select(address)
            }
        }
        persistTargets()
        reconnect.addresses.forEach { attemptConnection(it, automatic = true) }
    }

    /**
     * Ignored unless monitoring and the address is listed. The model check runs before the policy
     * check, so a device without a model gets the label hint rather than the limit error.
     */
    fun connect(address: String) {
        if (!monitoring || state.value.devices.none { it.address == address }) return
        val device = state.value.devices.first { it.address == address }
        if (!canSelectInstrument(device, state.value.devices, reconnect.addresses)) {
            reportError(
                if (device.model.capacity == 0) {
                    "장비 라벨을 확인하고 연결할 모델을 선택하세요."
                } else {
                    "${device.model.title}은 재연결 대기를 포함해 최대 ${device.model.capacity}대까지 선택할 수 있습니다."
                },
            )
            return
        }
        // select returns false when the policy refuses the address, and that is reported as the
        // connection limit being exceeded.
        if (!reconnect.select(address)) {
            reportError("장비 연결 한도를 초과했습니다.")
            return
        }

        persistTargets()
        mutableState.value = state.value.copy(error = null)
        // The scan is stopped before connecting, which also clears the scan timer.
        stopScan()
        // A manual connect passes automatic = false, so connectGatt is called with autoConnect
        // off. Background reconnects pass true.
        attemptConnection(address, automatic = false)
    }

    /**
     * Nothing happens unless monitoring, the address is a target, and no session exists for it.
     * This guard keeps retries, adapter broadcasts and manual connects from opening a second GATT
     * for the same address.
     */
    private fun attemptConnection(address: String, automatic: Boolean) {
        if (!monitoring || address !in reconnect || sessions.containsKey(address)) return
        // A pending retry is cancelled, because this attempt replaces it.
        retries.remove(address)?.let(handler::removeCallbacks)

        // Without permission or adapter, the device waits in RECONNECTING and a delayed retry is
        // queued instead of failing outright.
        if (!available()) {
            update(address) {
                it.copy(state = ConnectionState.RECONNECTING, error = "블루투스 또는 연결 권한이 복구되면 재연결합니다.")
            }
            scheduleReconnect(address)
            return
        }

        // The session is registered before connectGatt, so callbacks that arrive at once pass the
        // identity checks in dispatch.
        val session = Session(address)
        sessions[address] = session
        update(address) {
            it.copy(
                state = ConnectionState.CONNECTING,
                error = null,
                gattDetails = emptyList(),
                uartDetails = emptyList(),
            )
        }

        try {
            session.gatt = adapter?.getRemoteDevice(address)?.connectGatt(
                context,
                automatic,
                session.callback,
                BluetoothDevice.TRANSPORT_LE,
            )
            // Setup gets 20 s to finish. armTimeout is re-armed at each step, so the limit applies
            // per step rather than to the whole setup.
            if (session.gatt == null) {
                session.fail("연결을 시작하지 못했습니다.")
                return
            }
            session.armTimeout()
        } catch (_: SecurityException) {
            session.fail("블루투스 연결 권한을 확인하세요.")
        } catch (_: IllegalArgumentException) {
            // A malformed address cannot succeed, so fail(retry = false) also removes it from the
            // targets.
            session.fail("장비 주소가 올바르지 않습니다.", retry = false)
        }
    }

    /**
     * When nextDelayMillis returns null, no retry is queued and the device keeps the state finish
     * gave it. Otherwise it shows RECONNECTING until the Runnable removes itself and tries again.
     */
    private fun scheduleReconnect(address: String) {
        if (!monitoring || retries.containsKey(address)) return
        val delay = reconnect.nextDelayMillis(address) ?: return
        update(address) { it.copy(state = ConnectionState.RECONNECTING) }
        val runnable = Runnable {
            retries.remove(address)
            attemptConnection(address, automatic = true)
        }
        retries[address] = runnable
        handler.postDelayed(runnable, delay)
    }

    private fun cancelRetries() {
        retries.values.forEach(handler::removeCallbacks)
        retries.clear()
    }

    /**
     * The address is removed from the policy first, so the finish and update that follow cannot
     * trigger another attempt. The session is closed without a retry, and the shrunken target set
     * is persisted.
     */
    fun disconnect(address: String) {
        reconnect.remove(address)
        retries.remove(address)?.let(handler::removeCallbacks)
        sessions[address]?.finish(error = null, retry = false)
        update(address) { it.copy(state = ConnectionState.DISCONNECTED, error = null) }
        persistTargets()
    }

    /**
     * Without a live session the result is NOT_CONNECTED. Otherwise Session.sendZero decides the
     * result.
     */
    fun sendGaugeZero(address: String): GaugeCommandResult =
        sessions[address]?.sendZero() ?: GaugeCommandResult.NOT_CONNECTED

    /**
     * disconnect changes the target set, so a copy is iterated. Preferences are then cleared
     * completely, dropping the per-device name and model keys as well.
     */
    fun stopAll() {
        stopScan()
        reconnect.addresses.toList().forEach(::disconnect)
        preferences.edit().clear().apply()
        mutableState.value = state.value.copy(monitoredCount = 0)
    }

    /**
     * Clearing monitoring makes attemptConnection and scheduleReconnect return early, so retries
     * that are already running stop too. Targets stay in the policy and are shown as RECONNECTING,
     * ready for resumeMonitoring.
     */
    fun suspendMonitoring() {
        monitoring = false
        stopScan()
        cancelRetries()
        sessions.values.toList().forEach { it.finish(error = null, retry = false) }
        reconnect.addresses.forEach { update(it) { device -> device.copy(state = ConnectionState.RECONNECTING) } }
    }

    /**
     * stopAll runs first, so targets and preferences are gone before monitoring is suspended. The
     * receiver is unregistered last, which ends adapter-state reactions.
     */
    fun close() {
        stopAll()
        suspendMonitoring()
        context.unregisterReceiver(receiver)
    }

    /**
     * Owns one connection attempt and its GATT handle, timers and protocol flags. A Session is
     * never reused: finish removes it from sessions, and a later attempt builds a new one.
     */
    inner class Session(val address: String) {
        var gatt: BluetoothGatt? = null
        var presentation: Presentation? = null
        /**
         * The setup steps for the non-UART path. Each step issues one GATT request and returns
         * whether the request started. next() runs the next step only after the previous request's
         * callback.
         */
        val operations = ArrayDeque<() -> Boolean>()

        private val timeout = Runnable {
            fail("연결 또는 측정 준비 시간이 초과되었습니다. 자동으로 재연결합니다.")
        }

        /**
         * The model is read once when the session is created. Later changes in state from
         * selectModel or applyIdentity do not change it for this session.
         */
        val model = state.value.devices.first { it.address == address }.model
        private val lines = FieldGaugeLineBuffer()
        /**
         * Set only after the MTU step finds the UART service. writeUart does nothing while it is
         * null.
         */
        internal var uartCommand: BluetoothGattCharacteristic? = null
        /**
         * Becomes true when a UART write is issued and false when onCharacteristicWrite or
         * responseTimeout runs. The poll loop skips a query while it is true.
         */
        internal var uartWriteBusy = false
        internal var awaitingPressure = false
        private var identifying = false
        internal var polling = false

        private val identifyTimeout = Runnable {
            identifying = false
            uartLog("*IDN? 응답 없음 · 현재 모델로 압력 조회 시작")
            startPolling()
        }

        /**
         * After 5 s without a pressure line, the busy flags and partial line are cleared and an
         * error is shown. Polling itself keeps going, so the next tick sends a new query.
         */
        private val responseTimeout = Runnable {
            awaitingPressure = false
            uartWriteBusy = false
            lines.clear()
            update(address) {
                it.copy(
                    state = ConnectionState.UART_READY,
                    error = "FETCH3? 압력 응답이 없습니다. 장비 전원과 통신 거리를 확인하세요.",
                )
            }
        }

        private val poll = object : Runnable {
            override fun run() {
                if (!polling || sessions[address] !== this@Session) return
                if (!awaitingPressure && !uartWriteBusy) {
                    sendPressureQuery()
                }
                // A failed send ends polling, and a stale task never reschedules.
                if (polling) handler.postDelayed(this, PRESSURE_POLL_MILLIS)
            }
        }

        /**
         * Reads RSSI every 3 s while this session is current and gatt is set. The loop stops on a
         * SecurityException or once the session is replaced.
         */
        private val rssiPoll = object : Runnable {
            override fun run() {
                val current = gatt ?: return
                if (sessions[address] !== this@Session) {
                    return
                }

                try {
                    current.readRemoteRssi()
                } catch (_: SecurityException) {
                    return
                }
                handler.postDelayed(this, 3_000)
            }
        }

        /**
         * Each entry gets a millisecond timestamp, and only the 12 newest are kept.
         */
        private fun uartLog(message: String) {
            update(address) {
                it.copy(uartDetails = (it.uartDetails + "${System.currentTimeMillis()} $message").takeLast(12))
            }
        }

        /**
         * The partial line buffer is cleared first, so the *IDN? reply is not joined to earlier
         * bytes. If no identity arrives within 3 s, identifyTimeout starts polling with the
         * current model.
         */
        private fun identify() {
            lines.clear()
            identifying = true
            handler.postDelayed(identifyTimeout, 3_000)
            writeUart(FieldGaugeSerialProtocol.identifyCommand(), "*IDN?")
        }

        /**
         * The flag makes repeated calls harmless: the identify timeout, a failed *IDN? send and a
         * decoded identity can each call this.
         */
        private fun startPolling() {
            if (polling) return
            polling = true
            handler.post(poll)
        }

        /**
         * awaitingPressure is set before the write, so the reply is accepted even if it arrives
         * before the write callback. The 5 s responseTimeout is re-armed when the write is
         * acknowledged.
         */
        internal fun sendPressureQuery() {
            lines.clear()
            awaitingPressure = true
            handler.postDelayed(responseTimeout, 5_000)
            writeUart(FieldGaugeSerialProtocol.fetch3Command(), "FETCH3?")
        }

        private fun writeUart(bytes: ByteArray, logName: String) {
            val gatt = gatt ?: return
            val characteristic = uartCommand ?: return
            uartWriteBusy = true
            uartLog("TX $logName\\r")
            try {
                // A write with response is used when the characteristic supports it. Otherwise the
                // write is sent without response.
                val writeType =
                    if (characteristic.properties and BluetoothGattCharacteristic.PROPERTY_WRITE != 0) {
                        BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
                    } else {
                        BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
                    }
                // From API 33 the new write call reports a status code, and only SUCCESS counts as
                // started. Older versions set the value on the characteristic and get a boolean
                // back.
                val started = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    gatt.writeCharacteristic(characteristic, bytes, writeType) == BluetoothStatusCodes.SUCCESS
                } else {
                    @Suppress("DEPRECATION")
                    run {
                        characteristic.writeType = writeType
                        characteristic.value = bytes
                        gatt.writeCharacteristic(characteristic)
                    }
                }
                // A write that does not start ends the session with a retry. Reconnecting is how
                // this code recovers from a stuck UART.
                if (!started) {
                    fail("LC20 $logName 명령 송신을 시작하지 못했습니다.")
                }
            } catch (_: SecurityException) {
                fail("블루투스 연결 권한을 확인하세요.")
            }
        }

        /**
         * Zeroing is refused for UART models, and is allowed only on a session whose device is
         * READY and whose remote request characteristic can be written. SENT means only that the
         * first attempt was issued: writeZero retries and refreshes later on its own.
         */
        fun sendZero(): GaugeCommandResult {
            if (model.isRalston()) return GaugeCommandResult.UNSUPPORTED
            val gatt = gatt ?: return GaugeCommandResult.NOT_CONNECTED
            val ready = state.value.devices
                .firstOrNull { it.address == address }
                ?.state == ConnectionState.READY
            if (!ready) return GaugeCommandResult.NOT_CONNECTED

            val request = gatt.getService(SylvacMetrologyService.service)
                ?.getCharacteristic(SylvacMetrologyService.remoteRequest)
                ?.takeIf {
                    it.properties and (BluetoothGattCharacteristic.PROPERTY_WRITE or
                        BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0
                }
                ?: return GaugeCommandResult.UNSUPPORTED

            writeZero(gatt, request, attempt = 0)
            return GaugeCommandResult.SENT
        }

        /**
         * Each attempt first checks that this session and this gatt are still current. A rejected
         * write is retried 150 ms later while attempt < 5, so there are at most 6 tries (attempt 0
         * to 5) over roughly 750 ms.
         */
        private fun writeZero(g: BluetoothGatt, request: BluetoothGattCharacteristic, attempt: Int) {
            if (sessions[address] !== this || gatt !== g) return

            val command = SylvacMetrologyService.zeroCommand()
            val accepted = try {
                // Unlike writeUart, a write without response is preferred here whenever the
                // characteristic allows it.
                val writeType =
                    if (request.properties and BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE != 0) {
                        BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
                    } else {
                        BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
                    }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    g.writeCharacteristic(
                        request,
                        command,
                        writeType,
                    ) == BluetoothStatusCodes.SUCCESS
                } else {
                    @Suppress("DEPRECATION")
                    run {
                        request.writeType = writeType
                        request.value = command
                        g.writeCharacteristic(request)
                    }
                }
            } catch (_: SecurityException) {
                false
            }

            if (!accepted) {
                if (attempt < 5) {
                    handler.postDelayed({ writeZero(g, request, attempt + 1) }, 150)
                }
                return
            }

            // 600 ms after an accepted zero, the measurement is read again so the shown value
            // reflects the new zero.
            handler.postDelayed({ refreshMeasurement(g) }, 600)
        }

        /**
         * Marks a standalone measurement read. readValue uses it to tell that read apart from a
         * setup-queue read and does not advance the queue for it.
         */
        internal var refreshingMeasurement = false

        /**
         * Skipped while setup steps are still queued, so this read cannot interleave with them.
         * Also skipped when the measurement characteristic cannot be read. A rejected read clears
         * the flag and is retried up to 5 more times, 150 ms apart.
         */
        private fun refreshMeasurement(g: BluetoothGatt, attempt: Int = 0) {
            if (sessions[address] !== this || gatt !== g || operations.isNotEmpty()) {
                return
            }
            val measurement = g.getService(profile.service)
                ?.getCharacteristic(profile.measurement)
                ?.takeIf { it.properties and BluetoothGattCharacteristic.PROPERTY_READ != 0 }
                ?: return

            refreshingMeasurement = true
            val accepted = try {
                g.readCharacteristic(measurement)
            } catch (_: SecurityException) {
                false
            }
            if (!accepted) {
                refreshingMeasurement = false
                if (attempt < 5) {
                    handler.postDelayed({ refreshMeasurement(g, attempt + 1) }, 150)
                }
            }
        }

        fun startRssiPolling() {
            handler.removeCallbacks(rssiPoll)
            handler.post(rssiPoll)
        }

        /**
         * Any earlier deadline is replaced, so each call gives a fresh 20 s.
         */
        fun armTimeout() {
            handler.removeCallbacks(timeout)
            handler.postDelayed(timeout, 20_000)
        }

        /**
         * retry = false means the address is dropped from the targets and the change is persisted
         * before teardown. This is used for errors that another attempt cannot fix.
         */
        fun fail(message: String, retry: Boolean = true) {
            if (!retry) {
                reconnect.remove(address)
                persistTargets()
            }
            finish(message, retry)
        }

        /**
         * Runs only for the current session, so a second call, or a call from a replaced session,
         * does nothing. Every timer and loop is cancelled before the GATT is closed. The device is
         * set to DISCONNECTED with the given error, and a reconnect is queued only when retry is
         * true.
         */
        fun finish(error: String?, retry: Boolean = true) {
            if (sessions[address] !== this) return
            sessions.remove(address)
            handler.removeCallbacks(timeout)
            operations.clear()
            polling = false
            identifying = false
            handler.removeCallbacks(poll)
            handler.removeCallbacks(identifyTimeout)
            handler.removeCallbacks(responseTimeout)
            handler.removeCallbacks(rssiPoll)
            lines.clear()

            try { gatt?.disconnect() } catch (_: SecurityException) {}
            try { gatt?.close() } catch (_: SecurityException) {}
            gatt = null

            update(address) { it.copy(state = ConnectionState.DISCONNECTED, error = error) }
            if (retry) scheduleReconnect(address)
        }

        /**
         * Moves a GATT callback onto the main thread and runs it only if this session and this
         * gatt are still current. A SecurityException inside the block ends the session with a
         * retry.
         */
        fun dispatch(g: BluetoothGatt, block: () -> Unit) {
            handler.post {
                if (sessions[address] === this && gatt === g) {
                    try { block() } catch (_: SecurityException) {
                        fail("블루투스 권한이 해제되었습니다.")
                    }
                }
            }
        }

        /**
         * Every completed step cancels the step timeout. When the queue is empty, setup is done:
         * the device becomes READY, or UART_READY for UART models, RSSI polling starts, and UART
         * models begin identification.
         */
        fun next() {
            handler.removeCallbacks(timeout)
            if (operations.isEmpty()) {
                startRssiPolling()
                update(address) {
                    it.copy(
                        state = if (model.isRalston()) ConnectionState.UART_READY else ConnectionState.READY,
                        error = null,
                    )
                }
                if (model.isRalston()) identify()
                mutableState.value = state.value.copy(error = null)
                return
            }
            // Runs the head step. A started request re-arms the 20 s timeout while waiting for its
            // callback. A request that did not start fails the session.
            if (operations.removeFirst()()) armTimeout() else fail("GATT 측정 설정을 시작하지 못했습니다.")
        }

        /**
         * Enabling notification takes the NOTIFY property, a 2902 descriptor, local notification
         * enabled, and then a write of the enable value to that descriptor. Any of these failing
         * gives false. On success, onDescriptorWrite reports the result.
         */
        fun subscribe(g: BluetoothGatt, c: BluetoothGattCharacteristic): Boolean {
            if (c.properties and BluetoothGattCharacteristic.PROPERTY_NOTIFY == 0) return false
            val descriptor = c.getDescriptor(bleUuid("2902")) ?: return false
            if (!g.setCharacteristicNotification(c, true)) return false
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                g.writeDescriptor(
                    descriptor,
                    BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE,
                ) == BluetoothStatusCodes.SUCCESS
            } else {
                @Suppress("DEPRECATION")
                run {
                    descriptor.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                    g.writeDescriptor(descriptor)
                }
            }
        }

        /**
         * UART models accept only the response characteristic. Raw bytes go to the log as hex and
         * are gathered into complete lines. Other models accept only the profile's measurement
         * characteristic.
         */
        fun receive(c: BluetoothGattCharacteristic, bytes: ByteArray) {
            if (model.isRalston()) {
                if (c.uuid != RalstonUartProfile.response) return

                uartLog(
                    "RX ${bytes.joinToString(" ") { "%02X".format(it.toInt() and 0xff) }}",
                )
                val measurements = lines.append(bytes)

                // While identifying, only a line that decodes as an identity is used, and other
                // lines are skipped. Otherwise a line counts only while a pressure reply is
                // awaited. An echoed FETCH3? line is skipped, and the first other line settles the
                // query.
                measurements.forEach { line ->
                    if (identifying) {
                        val recognizedModel = FieldGaugeSerialProtocol.decodeIdentityModel(line) ?: return@forEach
                        identifying = false
                        handler.removeCallbacks(identifyTimeout)
                        applyIdentity(recognizedModel)
                        startPolling()
                        return@forEach
                    }

                    if (!awaitingPressure) return@forEach
                    if (line.trim().equals("FETCH3?", ignoreCase = true)) return@forEach
                    val sample = FieldGaugeSerialProtocol.decodePressure(
                        line,
                        System.currentTimeMillis(),
                    )
                    awaitingPressure = false
                    handler.removeCallbacks(responseTimeout)
                    // A decoded sample sets READY and joins the last 300 pressure samples. An
                    // undecodable line returns the device to UART_READY with up to 120 of its
                    // characters shown, and polling continues.
                    update(address) {
                        if (sample != null) {
                            it.copy(
                                state = ConnectionState.READY,
                                pressureSamples = (it.pressureSamples + sample).takeLast(300),
                                error = null,
                            )
                        } else {
                            it.copy(
                                state = ConnectionState.UART_READY,
                                error = "압력 응답 형식을 확인할 수 없습니다: ${line.take(120)}",
                            )
                        }
                    }
                }
                return
            }

            if (c.uuid != profile.measurement) return

            // Nothing is decoded until the format descriptor has produced a presentation. A
            // measurement that fails to decode is dropped without an error.
            val decodedSample = profile.decodeMeasurement(
                bytes = bytes,
                presentation = presentation ?: return,
                timestamp = System.currentTimeMillis(),
            )
            if (decodedSample != null) {
                update(address) { device ->
                    device.copy(samples = (device.samples + decodedSample).takeLast(300))
                }
            }
        }

        /**
         * An unsupported identity only shows an error and keeps the current model. A supported one
         * that differs from the stored model is saved, and the change is persisted to preferences.
         */
        private fun applyIdentity(identity: String) {
            val identified = InstrumentModel.identified(identity)
            uartLog("모델 $identity")
            if (identified == null) {
                update(address) {
                    it.copy(error = "지원 목록에 없는 LC20 모델입니다: $identity")
                }
                return
            }
            val previous = state.value.devices
                .firstOrNull { it.address == address }
                ?.model
            if (previous == identified) return

            update(address) { it.copy(model = identified) }
            persistTargets()
        }

        val callback: BluetoothGattCallback = object : BluetoothGattCallback() {
            // A non-success status fails with a retry whatever the new state is. On connect, the
            // device shows CONFIGURING, the timeout is re-armed, and service discovery starts. A
            // clean disconnect finishes with a retry.
            override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
                dispatch(g) {
                    when {
                        status != BluetoothGatt.GATT_SUCCESS -> fail("연결에 실패했습니다. 자동으로 재연결합니다.")
                        newState == BluetoothProfile.STATE_CONNECTED -> {
                            update(address) {
                                it.copy(state = ConnectionState.CONFIGURING, error = "GATT 서비스 확인 중")
                            }
                            armTimeout()
                            if (!g.discoverServices()) fail("GATT 서비스 확인을 시작하지 못했습니다.")
                        }
                        newState == BluetoothProfile.STATE_DISCONNECTED -> finish("연결이 끊겼습니다.", retry = true)
                    }
                }
            }

            // UART models record their GATT layout and then request a larger MTU, and setup
            // continues in onMtuChanged. Other models need the measurement and parameters
            // characteristics and the 2904 descriptor. If any is missing, the session fails
            // without a retry.
            override fun onServicesDiscovered(g: BluetoothGatt, status: Int) {
                dispatch(g) {
                    if (status != BluetoothGatt.GATT_SUCCESS) {
                        fail("GATT 서비스를 확인할 수 없습니다.")
                        return@dispatch
                    }

                    if (model.isRalston()) {
                        // Ralston devices first record every service and characteristic, with their property
                        // flags, into the device's GATT details.
                        val map = g.services.flatMap { srv ->
                            listOf("Service ${srv.uuid}") + srv.characteristics.map { c ->
                                val p = buildList {
                                    if (c.properties and BluetoothGattCharacteristic.PROPERTY_READ != 0) add("READ")
                                    if (c.properties and BluetoothGattCharacteristic.PROPERTY_WRITE != 0) add("WRITE")
                                    if (c.properties and BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE != 0) add("WRITE_NO_RESPONSE")
                                    if (c.properties and BluetoothGattCharacteristic.PROPERTY_NOTIFY != 0) add("NOTIFY")
                                    if (c.properties and BluetoothGattCharacteristic.PROPERTY_INDICATE != 0) add("INDICATE")
                                }.joinToString(", ")
                                "  Characteristic ${c.uuid} [$p]" +
                                    c.descriptors.joinToString(prefix = " · descriptors: ") { it.uuid.toString() }
                            }
                        }
                        update(address) { it.copy(gattDetails = map) }
                        if (!g.requestMtu(RalstonUartProfile.REQUESTED_MTU)) {
                            fail("LC20 BLE 전송 크기를 협상할 수 없습니다.")
                        }
                        return@dispatch
                    }

                    val service = g.getService(profile.service)
                    val measurement = service?.getCharacteristic(profile.measurement)
                    val parameters = service?.getCharacteristic(profile.parameters)
                    val format = measurement?.getDescriptor(bleUuid("2904"))
                    if (measurement == null || parameters == null || format == null) {
                        fail("Length&Angle 측정 서비스를 찾을 수 없습니다.", retry = false)
                        return@dispatch
                    }

                    // The queued order is fixed: read the format descriptor, so presentation is
                    // set before any measurement arrives; subscribe to parameters; subscribe to
                    // measurement; then read the measurement once if it can be read. Each callback
                    // calls next() to run the following step.
                    operations.clear()
                    operations.add { g.readDescriptor(format) }
                    operations.add { subscribe(g, parameters) }
                    operations.add { subscribe(g, measurement) }
                    if (measurement.properties and BluetoothGattCharacteristic.PROPERTY_READ != 0) {
                        operations.add { g.readCharacteristic(measurement) }
                    }
                    update(address) {
                        it.copy(
                            gattDetails = g.services.map { s -> s.uuid.toString() },
                            error = "1/3 측정 알림 구독 중",
                        )
                    }
                    next()
                }
            }

            // Below API 33, a failed status or an MTU under 131 ends the session. On newer
            // versions setup continues whatever the result. Then the UART characteristics are
            // looked up and the response characteristic is subscribed. Its onDescriptorWrite
            // reaches next() with an empty queue, which starts identification.
            override fun onMtuChanged(g: BluetoothGatt, mtu: Int, status: Int) {
                dispatch(g) {
                    val accepted = status == BluetoothGatt.GATT_SUCCESS && mtu >= 131
                    if (!accepted && Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                        fail("LC20 BLE 전송 크기를 협상할 수 없습니다.")
                        return@dispatch
                    }

                    update(address) { it.copy(error = "LC20 UART 활성화 중") }
                    val gattService = g.getService(RalstonUartProfile.service)
                    val response = gattService?.getCharacteristic(RalstonUartProfile.response)
                    val command = gattService?.getCharacteristic(RalstonUartProfile.command)
                    if (response == null || command == null) {
                        fail("LC20 UART 서비스를 찾을 수 없습니다.", retry = false)
                        return@dispatch
                    }
                    uartCommand = command
                    uartLog("MTU ${mtu}B 협상 완료")
                    if (!subscribe(g, response)) fail("GATT 측정 설정을 시작하지 못했습니다.")
                }
            }

            // A failed descriptor write fails with a retry. A successful one advances the setup
            // queue, or for UART models ends setup through the empty-queue branch.
            override fun onDescriptorWrite(
                g: BluetoothGatt,
                descriptor: BluetoothGattDescriptor,
                status: Int,
            ) {
                dispatch(g) {
                    if (status != BluetoothGatt.GATT_SUCCESS) {
                        fail("측정 알림 구독에 실패했습니다.")
                        return@dispatch
                    }
                    if (model.isRalston()) {
                        uartLog("수신 알림 활성화")
                    }
                    next()
                }
            }

            // API 33 미만에서는 레거시 콜백만 호출되므로 `descriptor.value`를 복사해서 처리한다.
            @Deprecated("Legacy Android callback")
            override fun onDescriptorRead(g: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                    readFormat(g, descriptor.value?.copyOf() ?: ByteArray(0), status)
                }
            }

            override fun onDescriptorRead(g: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int, value: ByteArray) =
                readFormat(g, value.copyOf(), status)

            // The presentation is always replaced with the decoded result. A read that failed is
            // retried by reconnecting. A read that succeeded but could not be decoded removes the
            // target, because the second fail argument is false.
            private fun readFormat(g: BluetoothGatt, bytes: ByteArray, status: Int) = dispatch(g) {
                presentation = profile.decodePresentation(bytes)
                if (status == BluetoothGatt.GATT_SUCCESS && presentation != null) next()
                else fail("측정 단위/배율을 확인하지 못했습니다. 길이 측정용 SDS 장비인지 확인하세요.", status != BluetoothGatt.GATT_SUCCESS)
            }

            // API 33 미만에서는 레거시 콜백만 호출되므로 `characteristic.value`를 복사해서 처리한다.
            @Deprecated("Legacy Android callback")
            override fun onCharacteristicRead(g: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                    readValue(g, characteristic, characteristic.value?.copyOf() ?: ByteArray(0), status)
                }
            }

            override fun onCharacteristicRead(
                g: BluetoothGatt,
                characteristic: BluetoothGattCharacteristic,
                value: ByteArray,
                status: Int,
            ) = readValue(g, characteristic, value.copyOf(), status)

            // The value is handed on only when the read succeeded. The queue still advances after
            // a failed read, unless the read was a standalone refresh.
            private fun readValue(
                g: BluetoothGatt,
                characteristic: BluetoothGattCharacteristic,
                bytes: ByteArray,
                status: Int
            ) = dispatch(g) {
                if (status == BluetoothGatt.GATT_SUCCESS) receive(characteristic, bytes)
                // 측정값 갱신용 단독 읽기의 응답이면 작업 큐를 진행하지 않는다.
                if (refreshingMeasurement) refreshingMeasurement = false else next()
            }

            override fun onCharacteristicWrite(
                g: BluetoothGatt,
                characteristic: BluetoothGattCharacteristic,
                status: Int,
            ) {
                dispatch(g) {
                    // Only writes to the UART command characteristic are handled. A write to
                    // another characteristic, such as a zero command, gets no reaction here.
                    if (characteristic.uuid == RalstonUartProfile.command) {
                        uartWriteBusy = false
                        // A write counts as a FETCH3? acknowledgment if a pressure reply is
                        // pending or the written value starts with that command.
                        val acknowledgedFetch = awaitingPressure || characteristic.value
                            ?.decodeToString()
                            ?.startsWith("FETCH3?") == true
                        // A failed *IDN? write skips identification and starts polling. A failed
                        // write while polling ends the session. Otherwise the status is only
                        // logged.
                        if (status != BluetoothGatt.GATT_SUCCESS) {
                            if (identifying) {
                                uartLog("*IDN? 송신 실패 · 현재 모델로 압력 조회로 진행")
                                identifying = false
                                handler.removeCallbacks(identifyTimeout)
                                startPolling()
                            } else if (polling) {
                                fail("LC20 FETCH3? 송신 실패 ($status)")
                            } else {
                                uartLog("TX 승인 대기 $status")
                            }
                        } else if (acknowledgedFetch) {
                            handler.removeCallbacks(responseTimeout)
                            handler.postDelayed(responseTimeout, 5_000)
                            uartLog("TX 승인 · FETCH3? 압력 응답 대기")
                        } else if (identifying) {
                            handler.removeCallbacks(identifyTimeout)
                            handler.postDelayed(identifyTimeout, 3_000)
                            uartLog("TX 승인 · *IDN? 장비 모델 대기")
                        }
                    }
                }
            }

            // API 33 미만에서는 레거시 콜백만 호출되므로 `characteristic.value`를 복사해서 처리한다.
            @Deprecated("Legacy Android callback")
            override fun onCharacteristicChanged(g: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                    val bytes = characteristic.value?.copyOf() ?: ByteArray(0)
                    dispatch(g) { receive(characteristic, bytes) }
                }
            }

            override fun onCharacteristicChanged(
                g: BluetoothGatt,
                characteristic: BluetoothGattCharacteristic,
                value: ByteArray,
            ) {
                dispatch(g) { receive(characteristic, value) }
            }

            override fun onReadRemoteRssi(g: BluetoothGatt, rssi: Int, status: Int) {
                dispatch(g) {
                    // 성공한 RSSI 측정만 기록한다.
                    if (status != BluetoothGatt.GATT_SUCCESS) return@dispatch
                    // A value of 0 or anything below -127 is also ignored, so the last good RSSI
                    // stays shown.
                    if (rssi == 0 || rssi < -127) return@dispatch

                    update(address) { it.copy(rssi = rssi) }
                }
            }
        }
    }

    companion object {
        /**
         * The interval between poll ticks, in milliseconds. A tick sends a query only when no
         * reply is pending and no write is busy, so at 250 ms a slow reply simply delays the next
         * query.
         */
        const val PRESSURE_POLL_MILLIS = 250L

        /**
         * On Android 12 and later, scanning needs BLUETOOTH_SCAN and BLUETOOTH_CONNECT plus both
         * location permissions. Earlier versions need only the two location permissions.
         */
        fun requiredPermissions(): Array<String> =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                arrayOf(
                    Manifest.permission.BLUETOOTH_SCAN,
                    Manifest.permission.BLUETOOTH_CONNECT,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_FINE_LOCATION,
                )
            } else {
                arrayOf(
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_FINE_LOCATION,
                )
            }
    }
}
