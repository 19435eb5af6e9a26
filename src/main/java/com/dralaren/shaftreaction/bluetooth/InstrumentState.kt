/*
 * Immutable snapshot of the devices, scan flag, counts and an optional error; the defaults
 * describe an idle, empty state.
 */
package com.dralaren.shaftreaction.bluetooth

data class InstrumentState(
    val devices: List<InstrumentDevice> = emptyList(),
    val scanning: Boolean = false,
    val monitoredCount: Int = 0,
    val seenAddressCount: Int = 0,
    val error: String? = null
)
