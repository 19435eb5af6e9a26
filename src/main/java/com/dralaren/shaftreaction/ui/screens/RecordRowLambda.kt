package com.dralaren.shaftreaction.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.dralaren.shaftreaction.shaft.PressureUnit
import com.dralaren.shaftreaction.shaft.Sample
import com.dralaren.shaftreaction.shaft.Session
import com.dralaren.shaftreaction.shaft.reactionFromPressure
import com.dralaren.shaftreaction.theme.HoeColors
import com.dralaren.shaftreaction.ui.app.ShaftViewModel
import com.dralaren.shaftreaction.ui.components.TableRow

/** itemsIndexed 의 itemContent 람다: 레코드 한 행을 6개 셀로 그린다. */
class RecordRowLambda(
    private val items: List<Sample>,
    private val session: Session?,
    private val selectedIndex: Int,
    private val viewModel: ShaftViewModel,
    private val unit: PressureUnit,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(
        it: LazyItemScope,
        index: Int,
        composer: Composer,
        changed1: Int,
    ) {
        sourceInformation(composer, "CN(it)214@10668L26:LazyDsl.kt#428nma")
        // If bits 0x6 carry no information from the caller, `it` is compared here and marked
        // changed (0x4) or same (0x2). Otherwise the caller's bits are kept.
        val dirty = if (changed1 and 0x6 == 0) changed1 or (if (composer.changed(it)) 0x4 else 0x2) else changed1
        // Same step for index in bits 0x30: 0x20 means changed and 0x10 means same.
        val dirty1 = if (changed1 and 0x30 == 0) dirty or (if (composer.changed(index)) 0x20 else 0x10) else dirty
        // The row is skipped only when dirty1 masked with 0x93 equals 0x92, meaning both `it` and
        // index are marked same and bit 0 is clear.
        if (composer.shouldExecute(
                dirty1 and 0x93 != 0x92,
                dirty1 and 0x1,
            )
        ) {
            if (isTraceInProgress()) {
                traceEventStart(
                    2039820996,
                    dirty1,
                    -1,
                    "androidx.compose.foundation.lazy.itemsIndexed.<anonymous> (LazyDsl.kt:214)",
                )
            }
            // Throws if index is outside items. The index must refer to the list this lambda was
            // built with.
            val sample = items.get(index)
            // Must stay paired with endReplaceGroup below. An early return between them would
            // leave the group open.
            composer.startReplaceGroup(-1121524909)
            sourceInformation(
                composer,
                "CN(index,sample)*225@11403L113,226@11534L91,227@11643L32,228@11693L56,229@11767L71,230@11856L86,219@11170L802:DataScreen.kt#ex8s30",
            )
            // session!! throws when no session is set, so rows may only be built while one exists.
            // The load is computed once per row and handed to the load cell.
            val load = reactionFromPressure(sample.pressure, session!!.area)
            // A selectedIndex that matches no row, such as -1, highlights nothing.
            val isSelected = index == selectedIndex
            // Cell order must follow recordCols: number, time, phase, pressure, displacement,
            // load. Each lambda key equals the trace key used inside its cell class.
            TableRow(
                columns = recordCols,
                height = 48.dp,
                background =
                    if (isSelected) {
                        HoeColors.selected
                    } else {
                        Color.Transparent
                    },
                cells =
                    listOf(
                        rememberComposableLambda(
                            key = -1401952014,
                            tracked = true,
                            block = RecordLinkCell(index, isSelected, viewModel),
                            composer = composer,
                            changed = 54,
                        ),
                        rememberComposableLambda(
                            key = 230945715,
                            tracked = true,
                            block = RecordTimeCell(sample),
                            composer = composer,
                            changed = 54,
                        ),
                        rememberComposableLambda(
                            key = 1863843444,
                            tracked = true,
                            block = RecordPhaseCell(sample),
                            composer = composer,
                            changed = 54,
                        ),
                        rememberComposableLambda(
                            key = -798226123,
                            tracked = true,
                            block = RecordPressureCell(unit, sample),
                            composer = composer,
                            changed = 54,
                        ),
                        rememberComposableLambda(
                            key = 834671606,
                            tracked = true,
                            block = RecordDisplacementCell(sample),
                            composer = composer,
                            changed = 54,
                        ),
                        rememberComposableLambda(
                            key = -1827397961,
                            tracked = true,
                            block = RecordLoadCell(load),
                            composer = composer,
                            changed = 54,
                        ),
                    ),
                composer = composer,
                changed = 196992,
            )
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            // When skipped, the whole row, including its six cells, keeps its previous output.
            composer.skipToGroupEnd()
        }
    }
}
