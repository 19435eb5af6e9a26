/*
 * Draws one clickable row of the session history table for the session at a given index in items.
 * The row's tone comes from the label that sessionHistoryState returns for that session. Seven
 * cell lambdas are passed alongside historyCols, and tapping anywhere on the row hands the session
 * to viewModel.openSession.
 */
package com.dralaren.shaftreaction.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.dralaren.shaftreaction.shaft.Session
import com.dralaren.shaftreaction.shaft.Tone
import com.dralaren.shaftreaction.shaft.sessionHistoryState
import com.dralaren.shaftreaction.theme.HoeColors
import com.dralaren.shaftreaction.theme.HoeType
import com.dralaren.shaftreaction.ui.app.ShaftViewModel
import com.dralaren.shaftreaction.ui.components.CellText
import com.dralaren.shaftreaction.ui.components.StatusText
import com.dralaren.shaftreaction.ui.components.TableRow
import com.dralaren.shaftreaction.shaft.Fmt

// One row of the session history table.
internal class OverviewItemContent(private val items: List<Session>, private val viewModel: ShaftViewModel) {
    @Composable
    operator fun invoke(lazyItemScope: LazyItemScope, index: Int) {
        // items[index] throws if the index is out of range, so the caller must pass an index below
        // items.size.
        val session = items[index]
        val state = sessionHistoryState(session)
        // Only these two exact labels get a non-neutral tone, and any other label falls back to
        // NEUTRAL.
        val tone = when (state) {
            "분석 저장" -> Tone.GOOD
            "수신값 저장" -> Tone.INFO
            else -> Tone.NEUTRAL
        }
        // The onClick lambda captures this row's session, so each row opens its own session.
        TableRow(
            cols = historyCols,
            height = 52.dp,
            onClick = { viewModel.openSession(session) },
            cells = listOf(
                { CellText(viewModel.activeTest.id, color = HoeColors.textHeading, bold = true) },
                { CellText(session.bearingName) },
                {
                    // A session with an empty round shows the active test's round instead. The
                    // first cell also uses the active test's id, not a value from the session.
                    CellText(
                        session.round.ifEmpty { viewModel.activeTest.round },
                    )
                },
                { CellText(session.records.size.toString(), numeric = true) },
                { StatusText(text = state, tone = tone, color = HoeColors.textPrimary) },
                { CellText(Fmt.shortDateTime(session.savedAt), numeric = true) },
                {
                    // The last cell is a fixed single-line label. Taps on it are handled by the
                    // row's onClick.
                    Text(
                        text = "열기",
                        color = HoeColors.textHeading,
                        style = HoeType.b1,
                        textAlign = TextAlign.Center,
                        maxLines = 1,
                        modifier = Modifier,
                    )
                },
            ),
        )
    }
}
