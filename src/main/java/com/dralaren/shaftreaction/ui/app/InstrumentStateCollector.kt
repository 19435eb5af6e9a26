package com.dralaren.shaftreaction.ui.app

import com.dralaren.shaftreaction.bluetooth.InstrumentState

import kotlinx.coroutines.flow.FlowCollector

/** Reflects gauge connection state into the device state + notices.
 *
 *  Also requests reconnects for gauges still pending, and shows an instrument
 *  error as a notice only when it differs from the last one seen. */
internal class InstrumentStateCollector(private val model: ShaftViewModel) : FlowCollector<InstrumentState> {
    override suspend fun emit(value: InstrumentState) {
        model.devices.instruments = value
        model.requestPendingReconnects()
        model.onInstrumentReadings()
        value.error?.let {
            // Only an error different from the last one is shown, so repeats appear once.
            if (it != model.lastInstrumentError) model.notices.show(it, "ble", true)
        }
        // Updated even to null, so the same error after a clear shows again.
        model.lastInstrumentError = value.error
    }
}
