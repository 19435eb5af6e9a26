/*
 * Draws one 44 dp row of the session detail table inside a lazy list item, using the sample at the
 * given index. The row has four cells: time, phase label, pressure and displacement.
 */
package com.dralaren.shaftreaction.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import com.dralaren.shaftreaction.shaft.Fmt
import com.dralaren.shaftreaction.shaft.PressureUnit
import com.dralaren.shaftreaction.shaft.Sample
import com.dralaren.shaftreaction.ui.components.CellText
import com.dralaren.shaftreaction.ui.components.TableRow

class SessionDetailItemContent(
    private val items: List<Sample>,
    private val unit: PressureUnit,
) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
        // Throws IndexOutOfBoundsException when index is outside items.
        val r = items[index]
        // Pressure is held in bar, so unit.fromBar converts it before it is shown to 2 decimals,
        // while displacement is shown to 4.
        TableRow(
            cols = detailCols, height = 44.dp,
            cells = listOf(
                sessionTimeCell(r),
                { CellText(r.phase.label) },
                { CellText(Fmt.fixed(unit.fromBar(r.pressure), 2)) },
                { CellText(Fmt.fixed(r.displacement, 4)) },
            )
        )
    }
}

/** 세션 상세 표의 시간 셀. */
internal fun sessionTimeCell(sample: Sample): @Composable () -> Unit = {
    CellText(Fmt.timeSeconds(sample.time), numeric = true)
}
