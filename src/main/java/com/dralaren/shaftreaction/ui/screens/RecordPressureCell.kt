package com.dralaren.shaftreaction.ui.screens

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.dralaren.shaftreaction.shaft.PressureUnit
import com.dralaren.shaftreaction.shaft.Sample
import com.dralaren.shaftreaction.ui.components.CellText

/** records 압력 셀. */
internal class RecordPressureCell(
    private val unit: PressureUnit,
    private val it: Sample,
) : Function3<BoxScope, Composer, Int, Unit> {
    override fun invoke(
        it1: BoxScope,
        composer: Composer,
        changed: Int,
    ) {
        sourceInformation(composer, "C228@11695L52:DataScreen.kt#ex8s30")
        // The body is skipped only when (changed and 17) == 16. The else branch then keeps the
        // previous cell content.
        if (composer.shouldExecute(
                changed and 17 != 16,
                changed and 1,
            )
        ) {
            if (isTraceInProgress()) {
                traceEventStart(
                    -798226123,
                    changed,
                    -1,
                    "com.dralaren.shaftreaction.ui.screens.RecordsPanel.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (DataScreen.kt:228)",
                )
            }
            // The row passes in the unit, so changing PressureUnit changes only this text.
            // it.pressure itself is read unchanged, and the load cell uses it separately.
            CellText(
                text = unit.text(it.pressure),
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
