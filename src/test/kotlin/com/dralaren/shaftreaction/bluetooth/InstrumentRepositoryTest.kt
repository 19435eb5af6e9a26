/*
 * Drives the Bluetooth instrument layer against GaugeStandIn. Each test installs the gauges and
 * scans through the repository that InstrumentMonitoring hands out. It then connects by address
 * and advances time with GaugeStandIn.run before reading the repository's state flow. Devices are
 * looked up by address in that state, so every test scans before it connects. The cases cover
 * model detection, millimetre and bar readings, zeroing, a malformed pressure reply, reconnecting
 * after a drop, and the foreground monitoring service with its stop action.
 */
package com.dralaren.shaftreaction.bluetooth

import android.app.Application
import com.dralaren.shaftreaction.MainActivity
import com.dralaren.shaftreaction.stubs.GaugeStandIn
import com.dralaren.shaftreaction.stubs.GaugeStandIn.LC20_ADDRESS
import com.dralaren.shaftreaction.stubs.GaugeStandIn.SYLVAC_ADDRESS
import com.dralaren.shaftreaction.stubs.HostServices
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class InstrumentRepositoryTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private lateinit var repository: InstrumentRepository

    /**
     * Installs the gauges before fetching the repository and scanning. lc20Name defaults to the
     * model string, so the LC20's name differs from its model only when a caller passes both.
     */
    private fun scanned(lc20Model: String = "LC20-GX2H-00-B1", lc20Name: String = lc20Model) {
        GaugeStandIn.install(app, lc20Model, lc20Name)
        repository = InstrumentMonitoring.repository(app)
        repository.startScan()
        GaugeStandIn.run()
    }

    /**
     * Throws if no device with that address was scanned, so a missing gauge fails the test instead
     * of yielding null.
     */
    private fun device(address: String) = repository.state.value.devices.first { it.address == address }

    private fun connect(address: String) {
        InstrumentMonitoring.connect(app, address)
        // Lets 100 ms pass so the connect steps run before the caller checks the device state.
        GaugeStandIn.run(100)
    }

    @Test
    fun scanFindsBothGaugesWithTheirModels() {
        scanned()
        assertEquals(InstrumentModel.SYLVAC, device(SYLVAC_ADDRESS).model)
        assertEquals(GaugeStandIn.SYLVAC_NAME, device(SYLVAC_ADDRESS).name)
        assertEquals(InstrumentModel.LC20_GX2H, device(LC20_ADDRESS).model)
        // Two distinct addresses were seen, one per gauge.
        assertEquals(2, repository.state.value.seenAddressCount)
    }

    @Test
    fun sylvacReachesReadyAndReportsMillimetres() {
        scanned()
        connect(SYLVAC_ADDRESS)
        assertEquals(ConnectionState.READY, device(SYLVAC_ADDRESS).state)
        GaugeStandIn.setDisplacementMm(-0.5)
        GaugeStandIn.setDisplacementMm(1.234)
        GaugeStandIn.run()
        // Both displacements are set before time advances, yet each arrives as its own sample, in
        // order: -0.5 and then 1.234.
        val (first, last) = device(SYLVAC_ADDRESS).samples.takeLast(2).map { it.millimeters }
        assertEquals(-0.5, first, 1e-9)
        assertEquals(1.234, last, 1e-9)
    }

    @Test
    fun setZeroesTheGauge() {
        scanned()
        connect(SYLVAC_ADDRESS)
        GaugeStandIn.setDisplacementMm(2.0)
        // SENT only reports that the command went out. The effect is checked 700 ms later, when
        // the last sample must lie within 0.0005 mm of zero despite the 2.0 mm displacement.
        assertEquals(GaugeCommandResult.SENT, repository.sendGaugeZero(SYLVAC_ADDRESS))
        GaugeStandIn.run(700)
        assertEquals(0.0, device(SYLVAC_ADDRESS).samples.last().millimeters, 0.0005)
    }

    @Test
    fun lc20IsIdentifiedAndReportsBar() {
        scanned(lc20Model = "LC20-GZ2H-00-B1", lc20Name = "RalstonI")
        // A GZ2H model string with a name that is not the model leaves the scan unable to tell the
        // variant, so it reports LC20_UNKNOWN.
        assertEquals(InstrumentModel.LC20_UNKNOWN, device(LC20_ADDRESS).model)
        repository.selectModel(LC20_ADDRESS, InstrumentModel.LC20_GX2H)
        GaugeStandIn.setPressureBar(350.0)
        connect(LC20_ADDRESS)
        // The manual GX2H choice is replaced by the GZ2H the gauge reports once it is connected.
        assertEquals(InstrumentModel.LC20_GZ2H, device(LC20_ADDRESS).model)
        assertEquals(ConnectionState.READY, device(LC20_ADDRESS).state)
        // The 350 bar set before connecting is already the latest sample after the 100 ms connect.
        // A later value shows up after 300 ms more.
        assertEquals(350.0, device(LC20_ADDRESS).pressureSamples.last().bar, 0.001)
        GaugeStandIn.setPressureBar(12.0)
        GaugeStandIn.run(300)
        assertEquals(12.0, device(LC20_ADDRESS).pressureSamples.last().bar, 0.001)
    }

    @Test
    fun malformedFetchReplyShowsItsError() {
        scanned()
        GaugeStandIn.setPressureUnit("bar")
        GaugeStandIn.setPressureBar(12.5)
        connect(LC20_ADDRESS)
        // With the unit set to bar, the fetch reply reads "12.500 bar, 21.0 C" and is rejected.
        // The device stops at UART_READY, the error quotes the raw reply, and no pressure sample
        // is stored.
        assertEquals(ConnectionState.UART_READY, device(LC20_ADDRESS).state)
        assertEquals("압력 응답 형식을 확인할 수 없습니다: 12.500 bar, 21.0 C", device(LC20_ADDRESS).error)
        assertTrue(device(LC20_ADDRESS).pressureSamples.isEmpty())
    }

    @Test
    fun droppedConnectionReconnects() {
        scanned()
        connect(SYLVAC_ADDRESS)
        GaugeStandIn.dropConnection(SYLVAC_ADDRESS)
        GaugeStandIn.run()
        assertEquals(ConnectionState.RECONNECTING, device(SYLVAC_ADDRESS).state)
        // Within 3 100 ms of the drop the repository has reconnected by itself and cleared the
        // error.
        GaugeStandIn.run(3_100)
        assertEquals(ConnectionState.READY, device(SYLVAC_ADDRESS).state)
        assertNull(device(SYLVAC_ADDRESS).error)
    }

    @Test
    fun serviceStartsWithNotificationAndItsStopActionStopsIt() {
        scanned()
        connect(SYLVAC_ADDRESS)
        val service = HostServices.service(InstrumentMonitoringService::class.java)!!
        assertEquals(1, repository.state.value.monitoredCount)
        // The service runs in the foreground. Its notification's content intent opens
        // MainActivity, and its single action stops monitoring.
        val notification = shadowOf(service).lastForegroundNotification
        assertEquals(
            MainActivity::class.java.name,
            shadowOf(notification.contentIntent).savedIntent.component!!.className,
        )
        notification.actions.single().actionIntent.send()
        GaugeStandIn.run()
        assertNull(HostServices.service(InstrumentMonitoringService::class.java))
        // Stopping from the notification ends the service, sets the monitored count back to 0 and
        // leaves the gauge DISCONNECTED.
        assertEquals(0, repository.state.value.monitoredCount)
        assertEquals(ConnectionState.DISCONNECTED, device(SYLVAC_ADDRESS).state)
    }
}
