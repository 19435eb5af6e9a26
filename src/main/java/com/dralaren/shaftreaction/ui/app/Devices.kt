/*
 * Maps instrument devices to UI modules and gives range text for the known pressure models.
 */
package com.dralaren.shaftreaction.ui.app

import com.dralaren.shaftreaction.bluetooth.InstrumentDevice
import com.dralaren.shaftreaction.bluetooth.InstrumentModel
import com.dralaren.shaftreaction.bluetooth.displayTitle

internal const val PSI_PER_BAR = 14.5037738

fun pressureRange(model: InstrumentModel) = when (model) { InstrumentModel.LC20_GX2H -> "1,000 bar"; InstrumentModel.LC20_GZ2H -> "2,070 bar"; InstrumentModel.LC20_UNKNOWN -> "연결 시 모델 자동 확인"; else -> null }

/**
 * Sylvac devices become gauges and models passing isRalston become pressure modules; any other
 * model yields null.
 */
fun InstrumentDevice.toModule(): DeviceModule? = when {
    model == InstrumentModel.SYLVAC -> DeviceModule(address, displayTitle, model, ModuleKind.GAUGE)
    model.isRalston() -> DeviceModule(address, displayTitle, model, ModuleKind.PRESSURE)
    else -> null
}
