// Stand-in for devices this machine lacks: a SYLVAC S_Dial dial gauge and a Ralston LC20 pressure
// gauge, played on Robolectric's Bluetooth shadows. They advertise (name, service UUIDs), offer their
// GATT services, and answer what the app writes: the Sylvac notifies the displacement it is given
// (4-byte little-endian raw in units of its presentation exponent) and zeroes on "SET\r"; the LC20
// answers "*IDN?\r" with a MODEL line and "FETCH3?\r" with "<psi> psi, <temp> C" for the pressure it
// is given. Every answer is computed from what it is given. HostServices plays the host's part
// that Robolectric leaves undone: it starts the services the app asked for.
package com.dralaren.shaftreaction.stubs

import android.Manifest
import android.app.Application
import android.app.Service
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.content.Intent
import android.location.LocationManager
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.dralaren.shaftreaction.bluetooth.InstrumentMonitoring
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBluetoothGatt
import org.robolectric.shadows.ShadowBluetoothLeScanner
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import java.util.Locale
import java.util.UUID
import kotlin.math.pow
import kotlin.math.roundToInt

object GaugeStandIn {
    const val SYLVAC_ADDRESS = "E4:5F:01:5A:20:01"
    const val LC20_ADDRESS = "D8:3A:DD:4C:20:02"
    const val SYLVAC_NAME = "SY_S_Dial_25"

    private var sylvac: SylvacGauge? = null
    private var lc20: RalstonLc20? = null

    /**
     * Grants the Bluetooth/location/notification permissions, turns the adapter and location on and
     * puts both gauges in range. Their advertisements reach the app whenever it starts a scan.
     * [lc20Model] is what the LC20 answers to *IDN?; [lc20Name] is what it advertises.
     */
    fun install(app: Application, lc20Model: String = "LC20-GX2H-00-B1", lc20Name: String = lc20Model) {
        HostServices.newProcess(app)
        shadowOf(app).grantPermissions(
            Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.POST_NOTIFICATIONS,
        )
        val adapter = app.getSystemService(BluetoothManager::class.java)!!.adapter
        shadowOf(adapter).setEnabled(true)
        shadowOf(app.getSystemService(LocationManager::class.java)).setLocationEnabled(true)
        val gauges = listOf(
            SylvacGauge(adapter.getRemoteDevice(SYLVAC_ADDRESS)).also { sylvac = it },
            RalstonLc20(adapter.getRemoteDevice(LC20_ADDRESS), lc20Name, lc20Model).also { lc20 = it },
        )
        val scanner = Shadow.extract<ShadowBluetoothLeScanner>(adapter.bluetoothLeScanner)
        gauges.forEach { scanner.addScanResult(it.advertisement()) }
    }

    /** The spindle position; the gauge shows it relative to its last zero (SET). */
    fun setDisplacementMm(mm: Double) = sylvac!!.setDisplacement(mm)

    fun setPressureBar(bar: Double) { lc20!!.psi = bar / PSI_TO_BAR }

    fun setPressurePsi(psi: Double) { lc20!!.psi = psi }

    fun setTemperatureC(celsius: Double) { lc20!!.celsius = celsius }

    /** The unit the LC20 is set to answer FETCH3? in: "psi" (as shipped) or "bar". */
    fun setPressureUnit(unit: String) { lc20!!.unit = unit }

    /** The link to the gauge at [address] is lost; the gauge stays in range and accepts the reconnect. */
    fun dropConnection(address: String) = listOfNotNull(sylvac, lc20).first { it.address == address }.drop()

    /** Starts the services the app asked for, then lets [millis] of main-looper time pass. */
    fun run(millis: Long = 0) = HostServices.run(millis)

    internal const val PSI_TO_BAR = 0.0689475729
}

/** The host's part that Robolectric leaves undone: requested services are created and started. */
object HostServices {
    private var app: Application? = null
    private val running = mutableMapOf<String, ServiceController<out Service>>()

    /**
     * A new Robolectric application is a new process: a repository that InstrumentMonitoring kept
     * for an earlier application is dropped.
     */
    fun newProcess(app: Application) {
        if (this.app !== app) running.clear()
        this.app = app
        val field = InstrumentMonitoring::class.java.getDeclaredField("instance").apply { isAccessible = true }
        val repository = field.get(null) ?: return
        val context = repository.javaClass.getDeclaredField("context").apply { isAccessible = true }.get(repository)
        if (context !== app) field.set(null, null)
    }

    fun run(millis: Long = 0) {
        val app = app ?: return
        val shadow = shadowOf(app)
        while (true) {
            val stop = shadow.nextStoppedService ?: break
            running.remove(stop.component!!.className)?.destroy()
        }
        while (true) {
            val start = shadow.nextStartedService ?: break
            val name = start.component!!.className
            @Suppress("UNCHECKED_CAST")
            val controller = running.getOrPut(name) {
                Robolectric.buildService(Class.forName(name) as Class<Service>, start).create()
            }
            controller.withIntent(start).startCommand(0, ++startId)
            stopIfStoppedItself(name)
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
        running.keys.toList().forEach(::stopIfStoppedItself)
    }

    private var startId = 0

    private fun stopIfStoppedItself(name: String) {
        val controller = running[name] ?: return
        if (shadowOf(controller.get()).isStoppedBySelf) running.remove(name)?.destroy()
    }

    fun service(name: Class<out Service>): Service? = running[name.name]?.get()
}

/** One gauge: its advertisement, its GATT server (rebuilt for each connection) and its link. */
internal abstract class StandInGauge(val device: BluetoothDevice, private val name: String, private val rssi: Int) {
    val address: String get() = device.address
    private val handler = Handler(Looper.getMainLooper())
    private var gatt: BluetoothGatt? = null
    private var app: BluetoothGattCallback? = null
    private var mtu = 23
    private val line = StringBuilder()

    init {
        shadowOf(device).setName(name)
        shadowOf(device).setGattConnectionInterceptor { accept(it) }
    }

    /** Advertising data: the service UUIDs and the complete local name (AD 0x09). */
    abstract fun advertisedData(): ByteArray

    abstract fun services(): List<BluetoothGattService>

    /** One command line (without CR/LF) written to [characteristic]. */
    abstract fun command(characteristic: BluetoothGattCharacteristic, text: String)

    fun advertisement(): ScanResult {
        val record = ad(0x01, byteArrayOf(0x06)) + advertisedData() + ad(0x09, name.toByteArray(Charsets.US_ASCII))
        @Suppress("DEPRECATION")
        return ScanResult(device, ScanRecord.parseFromBytes(record), rssi, SystemClock.elapsedRealtimeNanos())
    }

    private fun accept(g: BluetoothGatt) {
        val shadow = Shadow.extract<ShadowBluetoothGatt>(g)
        val appCallback = shadow.gattCallback
        services().forEach { service ->
            shadow.addDiscoverableService(service)
            service.characteristics.filter { it.properties and BluetoothGattCharacteristic.PROPERTY_NOTIFY != 0 }
                .forEach(shadow::allowCharacteristicNotification)
        }
        shadow.setRssi(rssi)
        shadow.setGattCallback(Link(appCallback))
        gatt = g
        app = appCallback
        mtu = 23
        line.clear()
        // The gauge is in range: the link comes up right after the request.
        handler.post { if (gatt === g) shadow.notifyConnection(address) }
    }

    fun drop() {
        val g = gatt ?: return
        gatt = null
        Shadow.extract<ShadowBluetoothGatt>(g).notifyDisconnection(address)
    }

    /** Sends [bytes] on [c] in pieces of MTU − 3 when the app has enabled its notifications. */
    fun notify(c: BluetoothGattCharacteristic, bytes: ByteArray) {
        val g = gatt ?: return
        if (!Shadow.extract<ShadowBluetoothGatt>(g).isConnected) return
        val cccd = c.getDescriptor(CCCD)?.value ?: return
        if (!cccd.contentEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) return
        bytes.toList().chunked(mtu - 3).forEach { piece ->
            val value = piece.toByteArray()
            @Suppress("DEPRECATION")
            c.value = value
            app!!.onCharacteristicChanged(g, c, value)
        }
    }

    private fun written(c: BluetoothGattCharacteristic, bytes: ByteArray) {
        for (byte in bytes) {
            val char = (byte.toInt() and 0xff).toChar()
            if (char == '\r' || char == '\n') {
                if (line.isNotEmpty()) command(c, line.toString())
                line.clear()
            } else {
                line.append(char)
            }
        }
    }

    /** Passes every event to the app's callback; a write also reaches the gauge, which answers after it. */
    private inner class Link(private val app: BluetoothGattCallback) : BluetoothGattCallback() {
        override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) =
            app.onConnectionStateChange(g, status, newState)

        override fun onServicesDiscovered(g: BluetoothGatt, status: Int) = app.onServicesDiscovered(g, status)

        override fun onMtuChanged(g: BluetoothGatt, mtu: Int, status: Int) {
            if (status == BluetoothGatt.GATT_SUCCESS) this@StandInGauge.mtu = mtu
            app.onMtuChanged(g, mtu, status)
        }

        override fun onDescriptorWrite(g: BluetoothGatt, d: BluetoothGattDescriptor, status: Int) =
            app.onDescriptorWrite(g, d, status)

        override fun onDescriptorRead(g: BluetoothGatt, d: BluetoothGattDescriptor, status: Int, value: ByteArray) =
            app.onDescriptorRead(g, d, status, value)

        @Deprecated("Legacy Android callback")
        override fun onDescriptorRead(g: BluetoothGatt, d: BluetoothGattDescriptor, status: Int) =
            @Suppress("DEPRECATION") app.onDescriptorRead(g, d, status)

        override fun onCharacteristicRead(g: BluetoothGatt, c: BluetoothGattCharacteristic, value: ByteArray, status: Int) =
            app.onCharacteristicRead(g, c, value, status)

        @Deprecated("Legacy Android callback")
        override fun onCharacteristicRead(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) =
            @Suppress("DEPRECATION") app.onCharacteristicRead(g, c, status)

        override fun onCharacteristicWrite(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
            app.onCharacteristicWrite(g, c, status)
            @Suppress("DEPRECATION")
            val bytes = c.value?.copyOf() ?: return
            handler.post { if (gatt === g) written(c, bytes) }
        }

        override fun onReadRemoteRssi(g: BluetoothGatt, rssi: Int, status: Int) = app.onReadRemoteRssi(g, rssi, status)
    }

    companion object {
        val CCCD: UUID = sig("2902")
        fun sig(short: String): UUID = UUID.fromString("0000$short-0000-1000-8000-00805f9b34fb")
        fun ad(type: Int, data: ByteArray) = byteArrayOf((data.size + 1).toByte(), type.toByte()) + data

        fun characteristic(uuid: UUID, properties: Int, vararg descriptors: BluetoothGattDescriptor) =
            BluetoothGattCharacteristic(uuid, properties, BluetoothGattCharacteristic.PERMISSION_READ or
                BluetoothGattCharacteristic.PERMISSION_WRITE).apply { descriptors.forEach(::addDescriptor) }

        fun cccd() = BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_READ or
            BluetoothGattDescriptor.PERMISSION_WRITE).apply {
            @Suppress("DEPRECATION")
            value = BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE
        }

        fun service(uuid: UUID, vararg characteristics: BluetoothGattCharacteristic) =
            BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY).apply {
                characteristics.forEach(::addCharacteristic)
            }
    }
}

/**
 * SYLVAC S_Dial: SDS service 0x5000 (measurement 0x5020 with its 0x2904 presentation, parameters
 * 0x5021) and the metrology service c1b25000 whose request characteristic 0x5012 takes "SET".
 */
internal class SylvacGauge(device: BluetoothDevice) : StandInGauge(device, GaugeStandIn.SYLVAC_NAME, -58) {
    /** Raw counts are micrometres: 10^-6 m. */
    private val exponent = -6
    private var positionMm = 0.0
    private var zeroMm = 0.0
    private var measurement: BluetoothGattCharacteristic? = null

    private fun raw(): ByteArray {
        val counts = ((positionMm - zeroMm) / 1000.0 / 10.0.pow(exponent)).roundToInt()
        return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(counts).array()
    }

    override fun advertisedData() = ad(0x03, byteArrayOf(0x00, 0x50))

    override fun services(): List<BluetoothGattService> {
        val presentation = BluetoothGattDescriptor(sig("2904"), BluetoothGattDescriptor.PERMISSION_READ).apply {
            @Suppress("DEPRECATION")
            value = byteArrayOf(0x10, exponent.toByte(), 0x01, 0x27, 0x01, 0x00, 0x00)
        }
        val notifyRead = BluetoothGattCharacteristic.PROPERTY_NOTIFY or BluetoothGattCharacteristic.PROPERTY_READ
        val m = characteristic(sig("5020"), notifyRead, cccd(), presentation).apply {
            @Suppress("DEPRECATION")
            value = raw()
        }
        measurement = m
        val write = BluetoothGattCharacteristic.PROPERTY_WRITE or BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE
        return listOf(
            service(sig("5000"), m, characteristic(sig("5021"), BluetoothGattCharacteristic.PROPERTY_NOTIFY, cccd())),
            service(
                metrology("5000"),
                characteristic(metrology("5012"), write),
                characteristic(metrology("5013"), BluetoothGattCharacteristic.PROPERTY_NOTIFY, cccd()),
            ),
        )
    }

    fun setDisplacement(mm: Double) {
        positionMm = mm
        publish()
    }

    override fun command(characteristic: BluetoothGattCharacteristic, text: String) {
        if (characteristic.uuid == metrology("5012") && text == "SET") {
            zeroMm = positionMm
            publish()
        }
    }

    private fun publish() {
        val m = measurement ?: return
        val bytes = raw()
        @Suppress("DEPRECATION")
        m.value = bytes
        notify(m, bytes)
    }

    private fun metrology(short: String): UUID = UUID.fromString("c1b2$short-caaf-6d0e-4c33-7dae30052840")
}

/** Ralston LC20 with the B1 (Bluetooth) option: a UART service, commands in, lines out. */
internal class RalstonLc20(device: BluetoothDevice, name: String, private val model: String) :
    StandInGauge(device, name, -64) {
    var psi = 0.0
    var celsius = 21.0
    var unit = "psi"
    private var response: BluetoothGattCharacteristic? = null
    private val uart = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e")

    /** The 128-bit UART service UUID, least significant byte first (AD 0x07). */
    override fun advertisedData(): ByteArray {
        val bytes = ByteBuffer.allocate(16).putLong(uart.mostSignificantBits).putLong(uart.leastSignificantBits).array()
        return ad(0x07, bytes.reversedArray())
    }

    override fun services(): List<BluetoothGattService> {
        val r = characteristic(uart("3"), BluetoothGattCharacteristic.PROPERTY_NOTIFY, cccd())
        response = r
        val write = BluetoothGattCharacteristic.PROPERTY_WRITE or BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE
        return listOf(service(uart, characteristic(uart("2"), write), r))
    }

    override fun command(characteristic: BluetoothGattCharacteristic, text: String) {
        if (characteristic.uuid != uart("2")) return
        // The LC20 echoes each command line before its answer.
        reply(text)
        when (text.trim().uppercase()) {
            "*IDN?" -> reply("RALSTON,MODEL $model,SN${address.replace(":", "").takeLast(6)}")
            "FETCH3?" -> {
                val value = if (unit == "bar") psi * GaugeStandIn.PSI_TO_BAR else psi
                reply(String.format(Locale.US, "%.3f %s, %.1f C", value, unit, celsius))
            }
        }
    }

    private fun reply(text: String) {
        notify(response ?: return, "$text\r\n".toByteArray(Charsets.US_ASCII))
    }

    private fun uart(digit: String): UUID = UUID.fromString("6e40000$digit-b5a3-f393-e0a9-e50e24dcca9e")
}
