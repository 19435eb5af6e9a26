package com.dralaren.shaftreaction.ui.screens

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.dralaren.shaftreaction.shaft.Fmt
import com.dralaren.shaftreaction.shaft.Sample
import com.dralaren.shaftreaction.ui.components.CellText

/** records 변위 셀. */
internal class RecordDisplacementCell(
    private val it: Sample,
) : Function3<BoxScope, Composer, Int, Unit> {
    override fun invoke(
        it1: BoxScope,
        composer: Composer,
        changed: Int,
    ) {
        sourceInformation(composer, "C229@11769L67:DataScreen.kt#ex8s30")
        // Skip rule shared by every cell: (changed and 17) == 16 reuses the earlier output.
        if (composer.shouldExecute(
                changed and 17 != 16,
                changed and 1,
            )
        ) {
            if (isTraceInProgress()) {
                traceEventStart(
                    834671606,
                    changed,
                    -1,
                    "com.dralaren.shaftreaction.ui.screens.RecordsPanel.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (DataScreen.kt:229)",
                )
            }
            // Four decimals, always in millimetres, whatever PressureUnit is selected. For
            // example, Fmt.fixed gives the digits and " mm" is appended.
            CellText(
                text = "${Fmt.fixed(it.displacement, 4)} mm",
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
