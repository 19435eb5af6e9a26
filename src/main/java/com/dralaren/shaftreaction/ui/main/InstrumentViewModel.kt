/*
 * Exposes instrument state to the UI as a StateFlow and forwards user actions. Scanning, model
 * selection, disconnecting and error reports go straight to the shared repository. Connecting and
 * stopping everything go through InstrumentMonitoring with the application context.
 */
package com.dralaren.shaftreaction.ui.main

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.dralaren.shaftreaction.bluetooth.InstrumentModel
import com.dralaren.shaftreaction.bluetooth.InstrumentMonitoring
import com.dralaren.shaftreaction.bluetooth.InstrumentRepository
import com.dralaren.shaftreaction.bluetooth.InstrumentState
import kotlinx.coroutines.flow.StateFlow

class InstrumentViewModel(application: Application) : AndroidViewModel(application) {
    private val repository: InstrumentRepository = InstrumentMonitoring.repository(application)
    val state: StateFlow<InstrumentState> = repository.state

    fun scan() = repository.startScan()

    fun selectModel(address: String, model: InstrumentModel) = repository.selectModel(address, model)

    fun stopScan() = repository.stopScan()

    /**
     * Connect is routed through InstrumentMonitoring rather than the repository, unlike
     * disconnect.
     */
    fun connect(address: String) = InstrumentMonitoring.connect(getApplication(), address)

    fun disconnect(address: String) = repository.disconnect(address)

    fun stopAll() = InstrumentMonitoring.stop(getApplication())

    fun error(message: String) = repository.reportError(message)
}
