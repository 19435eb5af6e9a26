/*
 * Builds the list row at a given index as an InstrumentCard. Whether it may connect is decided
 * from the full device list and the set of addresses already in use.
 */
package com.dralaren.shaftreaction.ui.main

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.dralaren.shaftreaction.bluetooth.ConnectionState
import com.dralaren.shaftreaction.bluetooth.InstrumentDevice
import com.dralaren.shaftreaction.bluetooth.InstrumentModel
import com.dralaren.shaftreaction.bluetooth.InstrumentState
import com.dralaren.shaftreaction.bluetooth.canSelectInstrument

@Composable
fun LazyItemScope.InstrumentItemContent(
    index: Int,
    items: List<InstrumentDevice>,
    state: InstrumentState,
    connect: (String) -> Unit,
    disconnect: (String) -> Unit,
    selectModel: (String, InstrumentModel) -> Unit,
) {
    // The index must lie within items, or this lookup throws.
    val device = items[index]
    // Every device whose state is anything other than DISCONNECTED counts as busy, collected by
    // address.
    val busy = state.devices.filter {
        it.state != ConnectionState.DISCONNECTED
    }.map { it.address }.toSet()
    InstrumentCard(
        device = device,
        canConnect = canSelectInstrument(device, state.devices, busy),
        connect = connect,
        disconnect = disconnect,
        selectModel = selectModel,
    )
}
