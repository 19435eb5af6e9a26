package com.dralaren.shaftreaction.ui.screens

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.dralaren.shaftreaction.shaft.Fmt
import com.dralaren.shaftreaction.shaft.Sample
import com.dralaren.shaftreaction.theme.HoeColors
import com.dralaren.shaftreaction.ui.components.CellText

/** records 시간 셀. */
internal class RecordTimeCell(
    private val it: Sample,
) : Function3<BoxScope, Composer, Int, Unit> {
    override fun invoke(
        it1: BoxScope,
        composer: Composer,
        changed: Int,
    ) {
        sourceInformation(composer, "C226@11536L87:DataScreen.kt#ex8s30")
        // The body is skipped only when the changed flags masked with 17 equal 16. In that case
        // skipToGroupEnd keeps the cell's previous output.
        if (composer.shouldExecute(
                changed and 17 != 16,
                changed and 1,
            )
        ) {
            if (isTraceInProgress()) {
                traceEventStart(
                    230945715,
                    changed,
                    -1,
                    "com.dralaren.shaftreaction.ui.screens.RecordsPanel.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (DataScreen.kt:226)",
                )
            }
            // Monospaced so digits line up between rows. This is the only value cell in the row
            // that passes its own colour.
            CellText(
                text = Fmt.timeSeconds(it.time),
                color = HoeColors.textSecondary,
                mono = true,
                composer = composer,
                changed = 3072,
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }
}
