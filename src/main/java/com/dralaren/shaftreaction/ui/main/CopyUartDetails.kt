/*
 * Puts a plain-text summary of one instrument's UART details on the system clipboard.
 */
package com.dralaren.shaftreaction.ui.main

import android.content.ClipData
import androidx.compose.ui.platform.ClipEntry
import androidx.compose.ui.platform.Clipboard
import com.dralaren.shaftreaction.bluetooth.InstrumentDevice

internal suspend fun copyUartDetails(clipboard: Clipboard, device: InstrumentDevice) {
    clipboard.setClipEntry(
        ClipEntry(
            ClipData.newPlainText(
                "LC20 UART",
                "${device.model.title} · ${device.address}\n${device.uartDetails.joinToString("\n")}",
            ),
        ),
    )
}
