package com.dralaren.shaftreaction.ui.screens

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.dralaren.shaftreaction.ui.app.ShaftViewModel

/** records 번호 셀 (누르면 해당 레코드를 선택). */
internal class RecordLinkCell(
    private val index: Int,
    private val isSelected: Boolean,
    private val viewModel: ShaftViewModel,
) : Function3<BoxScope, Composer, Int, Unit> {
    override fun invoke(
        it: BoxScope,
        composer: Composer,
        changed: Int,
    ) {
        sourceInformation(composer, "C225@11469L45,225@11405L109:DataScreen.kt#ex8s30")
        if (composer.shouldExecute(
                changed and 17 != 16,
                changed and 1,
            )
        ) {
            if (isTraceInProgress()) {
                traceEventStart(
                    -1401952014,
                    changed,
                    -1,
                    "com.dralaren.shaftreaction.ui.screens.RecordsPanel.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (DataScreen.kt:225)",
                )
            }
            // Index is zero-based but the label is one-based and padded to three digits, so 0 →
            // "001" and 41 → "042". padStart never truncates, so index 999 shows "1000".
            val lot = "${index + 1}".padStart(3, '0')
            // viewModel 또는 index 가 바뀔 때만 클릭 콜백을 새로 만든다.
            sourceInformationMarkerStart(composer, 1343847647, "CC(remember):DataScreen.kt#9igjgp")
            // `or` evaluates both changed calls every time, so each one records its current value.
            // With a short-circuit, one stored value would go stale.
            val invalid = composer.changedInstance(viewModel) or composer.changed(index)
            var onClick = composer.rememberedValue()
            // The Empty check covers the first composition, when no callback has been stored yet.
            if (invalid || onClick === Composer.Empty) {
                onClick = { viewModel.setSelectedDataRecordIndex(index) }
                composer.updateRememberedValue(onClick)
            }
            @Suppress("UNCHECKED_CAST")
            val onClickFn = onClick as () -> Unit
            sourceInformationMarkerEnd(composer)
            LinkText(
                lot = lot,
                selected = isSelected,
                onClick = onClickFn,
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
