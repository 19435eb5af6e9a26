package com.dralaren.shaftreaction.ui.screens

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.dralaren.shaftreaction.shaft.Fmt
import com.dralaren.shaftreaction.ui.components.CellText
import kotlin.math.abs

/** records 로드 셀 (유한값이 아니면 대시 표시). */
internal class RecordLoadCell(
    private val load: Double,
) : Function3<BoxScope, Composer, Int, Unit> {
    override fun invoke(
        it: BoxScope,
        composer: Composer,
        changed: Int,
    ) {
        sourceInformation(composer, "C230@11858L82:DataScreen.kt#ex8s30")
        // When (changed and 17) == 16 the body is skipped and the previous text stays.
        if (composer.shouldExecute(
                changed and 17 != 16,
                changed and 1,
            )
        ) {
            if (isTraceInProgress()) {
                traceEventStart(
                    -1827397961,
                    changed,
                    -1,
                    "com.dralaren.shaftreaction.ui.screens.RecordsPanel.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (DataScreen.kt:230)",
                )
            }
            // Any comparison with NaN is false, and ±Infinity exceeds MAX_VALUE. So a NaN or
            // infinite load shows "—". Every finite load shows two decimals plus " kN".
            CellText(
                text =
                    if (abs(load) <=
                        Double.MAX_VALUE
                    ) {
                        "${Fmt.fixed(load, 2)} kN"
                    } else {
                        "—"
                    },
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
