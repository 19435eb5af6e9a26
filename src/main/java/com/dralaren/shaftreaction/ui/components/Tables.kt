/*
 * Lays out tables as rows of proportional columns: colWidths splits the available width by weight
 * while honoring minimum widths, and ColRow measures one Box per column at exactly that width.
 * TableHead and TableRow both go through ColRow, so header and body columns line up when callers
 * pass the same cols. TableEmptyRow and CellText supply the empty-table message and the cell text.
 */
package com.dralaren.shaftreaction.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import com.dralaren.shaftreaction.theme.HoeColors
import com.dralaren.shaftreaction.theme.HoeDimens
import com.dralaren.shaftreaction.theme.HoeType

/**
 * 열 너비(px): 전체를 weight 비율로 나누되, minWidth 보다 좁아지는 열은 minWidth 로 고정하고
 * 남은 너비를 나머지 열에 다시 비율로 나눈다.
 */
private fun colWidths(weights: List<Float>, mins: List<Int>, total: Int): List<Int> {
    // Each pass fixes every column that came out below its minimum and splits the remaining width
    // again; the loop ends because each pass either returns or fixes at least one more column.
    // Example: weights 1,1,2, mins 100,0,0, total 300 gives 75,75,150; column 0 is fixed at 100,
    // then 200 split over weights 1 and 2 gives 66 and 133.
    val fixed = BooleanArray(weights.size)
    while (true) {
        val rest = total - mins.filterIndexed { i, _ -> fixed[i] }.sum()
        val sum = weights.filterIndexed { i, _ -> !fixed[i] }.sum()
        // toInt truncates, so the widths can sum a few pixels under total; a zero weight sum gives
        // 0 to the unfixed columns.
        val widths = weights.mapIndexed { i, w -> if (fixed[i]) mins[i] else if (sum > 0f) (rest * w / sum).toInt() else 0 }
        val narrow = widths.indices.filter { !fixed[it] && widths[it] < mins[it] }
        if (narrow.isEmpty()) return widths
        narrow.forEach { fixed[it] = true }
    }
}

private fun TextAlign.toAlignment(): Alignment = when (this) {
    TextAlign.End, TextAlign.Right -> Alignment.CenterEnd
    TextAlign.Center -> Alignment.Center
    else -> Alignment.CenterStart
}

// 한 줄의 칸들을 cols 너비·정렬·여백대로 가로로 놓고 세로 가운데 맞춘다.
@Composable
private fun ColRow(cols: List<Col>, modifier: Modifier, cells: List<@Composable () -> Unit>) {
    Layout(
        content = {
            cols.forEachIndexed { i, col ->
                Box(Modifier.padding(start = col.startPadding, end = col.endPadding), contentAlignment = col.align.toAlignment()) {
                    // One Box is emitted per column, so measurables match cols by index; missing
                    // cells leave an empty box, and extra cells are ignored.
                    cells.getOrNull(i)?.invoke()
                }
            }
        },
        modifier = modifier,
    ) { measurables, constraints ->
        val total = constraints.maxWidth
        // The row width is maxWidth, so callers give a bounded width, as TableHead and TableRow do
        // with fillMaxWidth.
        val widths = colWidths(cols.map { it.weight }, cols.map { it.minWidth.roundToPx() }, total)
        val placeables = measurables.mapIndexed { i, m ->
            m.measure(Constraints(minWidth = widths[i], maxWidth = widths[i], maxHeight = constraints.maxHeight))
        }
        // Row height is the tallest cell but never below the incoming minimum, which heightIn sets
        // from height.
        val h = maxOf(constraints.minHeight, placeables.maxOfOrNull { it.height } ?: 0)
        layout(total, h) {
            var x = 0
            // Cells are centered vertically and placed left to right at the running sum of column
            // widths.
            placeables.forEachIndexed { i, p ->
                p.place(x, (h - p.height) / 2)
                x += widths[i]
            }
        }
    }
}

@Composable
fun TableHead(cols: List<Col>, labels: List<String>) {
    ColRow(
        cols,
        Modifier.fillMaxWidth().height(HoeDimens.TableHeadHeight).background(HoeColors.bgTableHead),
        labels.map { label -> { Text(label, color = HoeColors.textSecondary, style = HoeType.b2Bold, maxLines = 1, overflow = TextOverflow.Ellipsis) } },
    )
}

// 표 한 줄. height 는 최소 높이(두 줄 칸이면 늘어난다). onClick 이 있으면 줄 전체가 눌린다.
@Composable
fun TableRow(
    cols: List<Col>,
    cells: List<@Composable () -> Unit>,
    height: Dp = HoeDimens.TableRowHeight,
    background: Color = Color.Transparent,
    onClick: (() -> Unit)? = null,
) {
    ColRow(
        cols,
        Modifier
            .fillMaxWidth()
            .heightIn(min = height)
            .background(background)
            .bottomLine()
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier),
        cells,
    )
}

@Composable
fun TableEmptyRow(text: String) {
    Box(
        Modifier
            .fillMaxWidth()
            .heightIn(min = HoeDimens.TableRowHeight * 2)
            .bottomLine()
            .padding(horizontal = HoeDimens.TablePaddingStart, vertical = HoeDimens.Space4),
        contentAlignment = Alignment.Center,
    ) {
        Text(text, color = HoeColors.textTertiary, style = HoeType.b1, textAlign = TextAlign.Center)
    }
}

// 표 칸 글자. numeric 이면 고정폭 숫자.
@Composable
fun CellText(
    text: String,
    color: Color = HoeColors.textPrimary,
    numeric: Boolean = false,
    bold: Boolean = false,
    maxLines: Int = 1,
) {
    val base = if (numeric) HoeType.b1.merge(HoeType.numeric) else HoeType.b1
    Text(
        text,
        color = color,
        style = if (bold) base.copy(fontWeight = FontWeight.Bold) else base,
        maxLines = maxLines,
        overflow = TextOverflow.Ellipsis,
    )
}
