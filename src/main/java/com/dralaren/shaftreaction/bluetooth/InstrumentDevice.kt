/*
 * Snapshot of one discovered instrument: its address, name and signal strength, its connection
 * state, any samples, error text and detail lines. It defaults to disconnected with no data.
 */
package com.dralaren.shaftreaction.bluetooth

data class InstrumentDevice(
    val address: String,
    val name: String,
    val rssi: Int,
    val state: ConnectionState = ConnectionState.DISCONNECTED,
    val samples: List<Measurement> = emptyList(),
    val error: String? = null,
    val model: InstrumentModel = InstrumentModel.SYLVAC,
    val gattDetails: List<String> = emptyList(),
    val lastSeenAt: Long? = null,
    val pressureSamples: List<PressureMeasurement> = emptyList(),
    val uartDetails: List<String> = emptyList(),
)
