package com.dralaren.shaftreaction.ui.screens

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.dralaren.shaftreaction.shaft.Sample
import com.dralaren.shaftreaction.ui.components.CellText

/** records 상태(phase) 셀. */
internal class RecordPhaseCell(
    private val it: Sample,
) : Function3<BoxScope, Composer, Int, Unit> {
    override fun invoke(
        it1: BoxScope,
        composer: Composer,
        changed: Int,
    ) {
        sourceInformation(composer, "C227@11645L28:DataScreen.kt#ex8s30")
        // Same skip rule as the other cells. When (changed and 17) == 16, the earlier output is
        // reused through skipToGroupEnd.
        if (composer.shouldExecute(
                changed and 17 != 16,
                changed and 1,
            )
        ) {
            if (isTraceInProgress()) {
                traceEventStart(
                    1863843444,
                    changed,
                    -1,
                    "com.dralaren.shaftreaction.ui.screens.RecordsPanel.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (DataScreen.kt:227)",
                )
            }
            // No mono here, because the label is text. Only the numeric cells ask for mono so
            // their columns line up. The label text comes straight from the phase.
            CellText(
                text = it.phase.label,
                composer = composer,
                changed = 0,
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }
}
