package com.dralaren.shaftreaction.ui.app

import com.dralaren.shaftreaction.stubs.GaugeStandIn
import com.dralaren.shaftreaction.stubs.GaugeStandIn.LC20_ADDRESS
import com.dralaren.shaftreaction.stubs.GaugeStandIn.SYLVAC_ADDRESS
import org.junit.Assert.assertEquals

/**
 * Sets up one M/E(FWD) bearing (absolute range 1–10 tf, factor 1) on the stand-in gauges as the setup and
 * bearing screens do, gauges at zero, and starts measuring it. [settle] lets the given milliseconds pass.
 */
internal fun ShaftViewModel.enterOneBearingOnStandIns(settle: (Long) -> Unit) {
    bearingCountText = "1"
    applyBearingCount()
    scanDevices()
    settle(0)
    val bearing = bearings.single()
    changePressureModule(LC20_ADDRESS)
    assignGauge(bearing, SYLVAC_ADDRESS)
    completeSetup()
    assertEquals(Screen.BEARING_SELECT, screen)
    GaugeStandIn.setPressureBar(0.0)
    GaugeStandIn.setDisplacementMm(0.0)
    settle(300)
    selectMeasurementBearing(bearing)
    onFactorInput("1")
    onRangeInput(true, "1")
    onRangeInput(false, "10")
    startSelectedBearing()
}
