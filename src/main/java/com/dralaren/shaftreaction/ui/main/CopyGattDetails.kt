/*
 * Puts a plain-text summary of one instrument's GATT details on the system clipboard.
 */
package com.dralaren.shaftreaction.ui.main

import android.content.ClipData
import androidx.compose.ui.platform.ClipEntry
import androidx.compose.ui.platform.Clipboard
import com.dralaren.shaftreaction.bluetooth.InstrumentDevice

internal suspend fun copyGattDetails(clipboard: Clipboard, device: InstrumentDevice) {
    clipboard.setClipEntry(
        ClipEntry(
            ClipData.newPlainText(
                "LC20 GATT",
                "${device.model.title}\n${device.name} · ${device.address}\n${device.gattDetails.joinToString("\n")}",
            ),
        ),
    )
}
