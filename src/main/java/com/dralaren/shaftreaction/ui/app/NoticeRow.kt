/*
 * Draws one notice as a full-width row: a kind-colored dot, then the message filling the free
 * width, then its time. An unread notice stands out with the heading color and bold weight, while
 * a read one uses the primary color and medium weight.
 */
package com.dralaren.shaftreaction.ui.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.dralaren.shaftreaction.theme.HoeColors
import com.dralaren.shaftreaction.theme.HoeType
import com.dralaren.shaftreaction.ui.components.bottomLine

@Composable
fun NoticeRow(n: NoticeEntry) {
    // Bottom hairline only. Kind is conveyed by a small status dot.
    Row(
        Modifier.fillMaxWidth().bottomLine().padding(horizontal = 16.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top,
    ) {
        // Status-only dot: the notification text already carries the meaning.
        Box(
            Modifier
                .padding(top = 6.dp)
                .size(8.dp)
                .clip(CircleShape)
                .background(
                    when (n.kind) {
                        // Each of the four kinds gets its own status color. The when is used as a
                        // value, so it must cover every kind, and a new kind needs a color here.
                        NoticeKind.OK -> HoeColors.statusDone
                        NoticeKind.INFO -> HoeColors.statusInfo
                        NoticeKind.WARN -> HoeColors.statusWarning
                        NoticeKind.ERR -> HoeColors.statusError
                    },
                ),
        )
        // Weight 1f gives the message all the width left after the dot and the time. A long
        // message wraps instead of pushing the time off the row.
        Text(
            n.message, Modifier.weight(1f),
            color = if (n.read) HoeColors.textPrimary else HoeColors.textHeading,
            style = HoeType.b1.copy(fontWeight = if (n.read) FontWeight.Medium else FontWeight.Bold),
        )
        // The numeric style is merged onto b2, so any property numeric sets overrides the b2
        // value.
        Text(
            n.time, color = HoeColors.textTertiary, style = HoeType.b2.merge(HoeType.numeric),
        )
    }
}
