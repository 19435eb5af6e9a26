/*
 * Describes one device module; label joins its title with the last five characters of its id.
 */
package com.dralaren.shaftreaction.ui.app

import com.dralaren.shaftreaction.bluetooth.InstrumentModel

/** 기기 모듈 하나의 식별자·이름·모델·종류. */
data class DeviceModule(
    val id: String,
    val title: String,
    val model: InstrumentModel,
    val kind: ModuleKind,
) {
    val label: String get() = "$title · ${id.takeLast(5)}"
}
