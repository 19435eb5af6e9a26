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

/** 세션 상세 표의 시간 셀. */
internal class SessionTimeCell(
    private val sample: Sample,
) : Function3<BoxScope, Composer, Int, Unit> {
    override fun invoke(
        cellScope: BoxScope,
        composer: Composer,
        changed: Int,
    ) {
        sourceInformation(composer, "C175@9049L54:DataScreen.kt#ex8s30")
        // The body runs unless (changed and 17) == 16. In that case skipToGroupEnd keeps the
        // earlier cell.
        if (composer.shouldExecute((changed and 17) != 16, changed and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    1216444455,
                    changed,
                    -1,
                    "com.dralaren.shaftreaction.ui.screens.SessionDetail.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (DataScreen.kt:175)",
                )
            }
            // Same time formatting as RecordTimeCell, but no colour is passed here, so the two
            // tables differ only in that styling.
            CellText(
                text = Fmt.timeSeconds(sample.time),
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
