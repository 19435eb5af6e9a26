/*
 * Builds two Compose screens that turn string inputs held on ShaftViewModel into input tables and
 * verdicts: a crankshaft deflection table for six cylinders and a SAG alignment table for seven
 * main bearings. Each screen reads its result once per composition through crankResult or
 * sagResult. Every input's onChange writes the new string into the view model's list or map and
 * then calls onSagEdited, so the next composition reads a fresh result. Private row helpers build
 * every table from Cell, and the columns line up only while the header, input and output rows use
 * the same fixed widths and the same number of weighted cells. The SAG screen also hosts a plot
 * with zoom buttons and an expand button that share state through the view model.
 */
package com.dralaren.shaftreaction.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.size
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import com.dralaren.shaftreaction.theme.HoeDimens
import com.dralaren.shaftreaction.ui.app.ZoomState
import com.dralaren.shaftreaction.ui.components.plainClick
import kotlin.math.roundToInt
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.dralaren.shaftreaction.shaft.Crank
import com.dralaren.shaftreaction.shaft.Fmt
import com.dralaren.shaftreaction.shaft.Sag
import com.dralaren.shaftreaction.shaft.Tone
import com.dralaren.shaftreaction.theme.ChartColors
import com.dralaren.shaftreaction.theme.HoeColors
import com.dralaren.shaftreaction.theme.HoeShapes
import com.dralaren.shaftreaction.theme.HoeType
import com.dralaren.shaftreaction.ui.app.GraphKind
import com.dralaren.shaftreaction.ui.app.ShaftViewModel
import com.dralaren.shaftreaction.ui.charts.Legend
import com.dralaren.shaftreaction.ui.charts.LegendItem
import com.dralaren.shaftreaction.ui.charts.SagPlot
import com.dralaren.shaftreaction.ui.components.ButtonKind
import com.dralaren.shaftreaction.ui.components.Gap
import com.dralaren.shaftreaction.ui.components.Headline
import com.dralaren.shaftreaction.ui.components.HoeButton
import com.dralaren.shaftreaction.ui.components.HoeInput
import com.dralaren.shaftreaction.ui.components.HoePanel
import com.dralaren.shaftreaction.ui.components.PanelFoot
import com.dralaren.shaftreaction.ui.components.PanelHead
import com.dralaren.shaftreaction.ui.components.StatusText
import com.dralaren.shaftreaction.ui.components.bottomLine
import com.dralaren.shaftreaction.ui.components.topLine

// Fixed width when given, otherwise the cell shares the remaining row space by weight.
@Composable
private fun RowScope.Cell(
    width: Dp? = null,
    weight: Float = 1f,
    align: Alignment = Alignment.Center,
    start: Dp = 6.dp,
    end: Dp = 6.dp,
    content: @Composable () -> Unit,
) {
    // A given width wins and weight is then ignored. Padding is applied after the size, so it eats
    // into the cell: a 56 dp cell with the default 6 + 6 dp padding leaves 44 dp for content.
    val base = if (width != null) Modifier.width(width) else Modifier.weight(weight)
    Box(
        modifier = base.padding(start = start, end = end),
        contentAlignment = align,
    ) {
        content()
    }
}

@Composable
private fun HeadRow(labels: List<String>, firstWidth: Dp, secondWidth: Dp? = null) {
    Row(
        Modifier
            .fillMaxWidth()
            .height(40.dp)
            .background(HoeColors.bgTableHead),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Only the first two labels can get fixed widths, and a null secondWidth makes the second
        // label weighted like the rest. The crank header gives 240, 56 and then six weighted
        // cells, matching CrankRow; the SAG header gives 240 and then seven weighted cells,
        // matching SagRow.
        labels.forEachIndexed { index, label ->
            val width = when (index) {
                0 -> firstWidth
                1 -> secondWidth
                else -> null
            }
            // The 20 dp start padding on the first column matches the 20 dp start used by the
            // label cells of the body rows, so header and row labels share a left edge.
            Cell(
                width = width,
                align = if (index == 0) Alignment.CenterStart else Alignment.Center,
                start = if (index == 0) 20.dp else 8.dp,
                end = 8.dp
            ) {
                Text(
                    label,
                    color = HoeColors.textPrimary,
                    maxLines = 1,
                    style = HoeType.s2
                )
            }
        }
    }
}

/**
 * Shows the raw string and reports every keystroke unchanged; whether it is invalid is decided by
 * the caller, and fillMaxWidth stretches the field across its Cell.
 */
@Composable
private fun NumberCell(value: String, onChange: (String) -> Unit, invalid: Boolean, shape: Shape = HoeShapes.input) {
    HoeInput(
        value = value,
        onValueChange = onChange,
        modifier = Modifier.fillMaxWidth(),
        invalid = invalid,
        singleLine = true,
        textAlign = TextAlign.Center,
        shape = shape,
        horizontalPadding = 8.dp
    )
}

@Composable
private fun JudgeText(pass: Boolean?) {
    // A null verdict draws a tertiary dash instead of a status, so "no verdict" looks different
    // from OUT.
    if (pass == null) {
        Text(
            "—",
            color = HoeColors.textTertiary,
            style = HoeType.s2
        )
    } else {
        StatusText(
            if (pass) "OK" else "OUT",
            if (pass) Tone.GOOD else Tone.BAD,
            color = HoeColors.textHeading,
            bold = true
        )
    }
}

/**
 * Every input below indexes result.cylinders[index] for index 0 to 5, so the crank result must
 * hold at least six cylinders or composition fails with an index error.
 */
@Composable
fun CrankshaftScreen(viewModel: ShaftViewModel) {
    val result = viewModel.crankResult()
    ScreenColumn(viewModel) {
        Headline(
            "Crankshaft Deflection",
            "실린더별 크랭크축 처짐 측정 · 단위 1/100 mm · Fore → Aft"
        ) {
            HoeButton("PDF 저장", viewModel::openCrankPdf, kind = ButtonKind.STROKE)
        }
        Gap(12.dp)
        HoePanel(modifier = Modifier.fillMaxWidth()) {
            // The footer gives the displayed rule, e.g. Top 10, B1 6, B2 2 gives 10 − (6 + 2) / 2
            // = 6.
            PanelHead(
                "실린더별 측정값",
                sub = "처짐값 = Top − (B1 + B2) / 2 · Min ≤ 처짐값 ≤ Max이면 OK · 단위 1/100 mm"
            )
            // Eight labels are produced, two fixed columns plus No.1 to No.6, which line up with
            // the 240 dp label, 56 dp code and six weighted input cells of CrankRow.
            HeadRow(
                listOf("항목", "위치") + (1..6).map { "No.$it" },
                firstWidth = 240.dp,
                secondWidth = 56.dp
            )
            // getValue throws if crankReadings has no entry for a row's key, so that map and
            // Crank.readingRows must carry the same keys. Edits replace one element of the list
            // stored under the key, and a cell is flagged invalid when that cylinder's invalidKeys
            // holds the same key.
            Crank.readingRows.forEach { row ->
                CrankRow(row.label, row.code, line = false) { index ->
                    NumberCell(
                        value = viewModel.crankReadings.getValue(row.key)[index],
                        onChange = {
                            viewModel.crankReadings.getValue(row.key)[index] = it
                            viewModel.onSagEdited()
                        },
                        invalid = result.cylinders[index].invalidKeys.contains(row.key)
                    )
                }
            }
            // The computed row keeps the 240 dp label and an empty 56 dp spacer so its values sit
            // under the cylinder columns; it makes one cell per cylinder in the result, so it
            // lines up with the inputs only while there are six.
            Row(
                Modifier
                    .fillMaxWidth()
                    .heightIn(min = 56.dp)
                    .background(HoeColors.bgSubtle)
                    .bottomLine(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Cell(
                    width = 240.dp,
                    align = Alignment.CenterStart,
                    start = 20.dp
                ) {
                    Text(
                        "처짐값",
                        color = HoeColors.textPrimary,
                        style = HoeType.b1
                    )
                }
                Cell(width = 56.dp) {}
                result.cylinders.forEach { cylinder ->
                    Cell {
                        // A null value shows a dash; any other is formatted through Fmt.trim with
                        // 2.
                        Text(
                            cylinder.vertical?.let { Fmt.trim(it, 2) } ?: "—",
                            color = HoeColors.textHeading,
                            style = HoeType.s1.merge(HoeType.numeric)
                        )
                    }
                }
            }
            // The top line separates the limit rows from the computed row above. A Min cell is
            // flagged when the cylinder's invalidKeys holds the literal "min", and the Max row
            // below uses "max" the same way, so those strings must match what the result records.
            CrankRow("허용 최소 (V)", "Min", line = true) { index ->
                NumberCell(
                    value = viewModel.crankMin[index],
                    onChange = {
                        viewModel.crankMin[index] = it
                        viewModel.onSagEdited()
                    },
                    invalid = result.cylinders[index].invalidKeys.contains("min")
                )
            }
            CrankRow("허용 최대 (V)", "Max", line = false) { index ->
                NumberCell(
                    value = viewModel.crankMax[index],
                    onChange = {
                        viewModel.crankMax[index] = it
                        viewModel.onSagEdited()
                    },
                    invalid = result.cylinders[index].invalidKeys.contains("max")
                )
            }
            Row(
                Modifier
                    .fillMaxWidth()
                    .heightIn(min = 52.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Cell(
                    width = 240.dp,
                    align = Alignment.CenterStart,
                    start = 20.dp
                ) {
                    Text(
                        "판정",
                        color = HoeColors.textPrimary,
                        style = HoeType.b1
                    )
                }
                Cell(width = 56.dp) {}
                // Each cylinder's ok value goes straight to JudgeText, so a null shows a dash,
                // true shows OK and false shows OUT.
                result.cylinders.forEach { Cell { JudgeText(it.ok) } }
            }
            PanelFoot {
                // The weight makes the status text take all free width, which pushes the fixed
                // note to the end of the footer.
                Text(
                    result.status,
                    color = HoeColors.textHeading,
                    style = HoeType.s2,
                    modifier = Modifier.weight(1f)
                )
                Text(
                    "Min·Max 초기값은 엑셀의 일반 ±42, No.1·6 ±136을 적용했습니다.",
                    color = HoeColors.textTertiary,
                    style = HoeType.b2
                )
            }
        }
    }
}

/**
 * Lays out one crank table row: an optional top border, an always present bottom border, the label
 * in 240 dp, the code in 56 dp, then six weighted cells that call input with 0 to 5.
 */
@Composable
private fun CrankRow(
    label: String,
    code: String,
    line: Boolean = false,
    input: @Composable (Int) -> Unit
) {
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 56.dp)
            .then(
                if (line) {
                    Modifier.topLine(
                        HoeColors.borderDefault
                    )
                } else {
                    Modifier
                }
            )
            .bottomLine(),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Cell(
            width = 240.dp,
            align = Alignment.CenterStart,
            start = 20.dp,
            end = 8.dp
        ) {
            Text(
                label,
                color = HoeColors.textPrimary,
                style = HoeType.b1
            )
        }
        Cell(width = 56.dp) {
            Text(
                code,
                color = HoeColors.textTertiary,
                style = HoeType.b2Bold
            )
        }
        // The fixed six must match the six header columns and the cylinder count that the callers
        // index into.
        repeat(6) { index -> Cell { input(index) } }
    }
}

/**
 * Four entries are drawn; the two dashed ones use on/off patterns of 6 and 3 and of 2 and 3, and
 * the two measurement entries are solid.
 */
@Composable
fun SagLegend(modifier: Modifier = Modifier) {
    Legend(
        listOf(
            LegendItem(
                "Max · Min",
                ChartColors.sagLimit,
                dash = floatArrayOf(6f, 3f)
            ),
            LegendItem(
                "Nominal",
                ChartColors.sagNominal,
                dash = floatArrayOf(2f, 3f)
            ),
            LegendItem("Exhaust", ChartColors.sagExhaust),
            LegendItem("Man.", ChartColors.sagMan)
        ),
        modifier
    )
}

/**
 * Builds the SAG page as three stacked panels, 16 dp apart: the input table, the judgement panel
 * built from the same result, and the deflection plot.
 */
@Composable
fun SagScreen(viewModel: ShaftViewModel) {
    val result = viewModel.sagResult()
    ScreenColumn(viewModel) {
        Headline(
            "SAG Alignment",
            "Preferred SAG와 양측 측정값으로 베드플레이트 처짐 곡선과 허용 범위를 계산합니다 · 단위 mm · Fore → Aft"
        ) {
            HoeButton("PDF 저장", viewModel::openSagPdf, kind = ButtonKind.STROKE)
        }
        Gap(16.dp)
        Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
            HoePanel(modifier = Modifier.fillMaxWidth()) {
                PanelHead(
                    "SAG 기준 및 측정값",
                    sub = "Main Bearing No.1~7 · Maximum·Minimum = Preferred ± 0.10 mm 자동 계산"
                )
                HeadRow(listOf("항목") + (1..7).map { "No.$it" }, firstWidth = 240.dp)
                // Maximum and Minimum hold no state of their own: both show Sag.derived applied to
                // the Preferred string of the same bearing, with 1 here and -1 below, so they
                // change with every Preferred edit.
                SagRow("Maximum SAG", true, false, false) { index ->
                    ReadValue(Sag.derived(viewModel.sagPreferred[index], 1))
                }
                SagRow("Preferred SAG", false, false, false) { index ->
                    NumberCell(
                        value = viewModel.sagPreferred[index],
                        onChange = {
                            viewModel.sagPreferred[index] = it
                            viewModel.onSagEdited()
                        },
                        invalid = viewModel.sagPreferred[index].trim().toDoubleOrNull() == null,
                        shape = HoeShapes.base
                    )
                }
                SagRow("Minimum SAG", true, true, false) { index ->
                    ReadValue(Sag.derived(viewModel.sagPreferred[index], -1))
                }
                // Measurements use Sag.measurementInvalid instead of the local parse check used
                // for Preferred.
                SagRow("Measurement · Exhaust", false, false, false) { index ->
                    NumberCell(
                        value = viewModel.sagExhaust[index],
                        onChange = {
                            viewModel.sagExhaust[index] = it
                            viewModel.onSagEdited()
                        },
                        invalid = Sag.measurementInvalid(viewModel.sagExhaust[index]),
                        shape = HoeShapes.base
                    )
                }
                // line = true drops this row's bottom border because it is the last row before the
                // footer.
                SagRow("Measurement · Man.", false, false, true) { index ->
                    NumberCell(
                        value = viewModel.sagMan[index],
                        onChange = {
                            viewModel.sagMan[index] = it
                            viewModel.onSagEdited()
                        },
                        invalid = Sag.measurementInvalid(viewModel.sagMan[index]),
                        shape = HoeShapes.base
                    )
                }
                PanelFoot(height = 44.dp) {
                    Text(
                        result.status,
                        color = HoeColors.textHeading,
                        style = HoeType.s2
                    )
                }
            }
            SagOutputPanel(result)
            HoePanel(modifier = Modifier.fillMaxWidth()) {
                PanelHead("Bedplate Deflection") { SagLegend() }
                // The fixed 400 dp box layers the plot under the two top-right overlays. The zoom
                // controls sit 56 dp from the edge and the expand button 8 dp, so they stay apart
                // only while HoeDimens.ButtonInTable is at most 48 dp.
                Box(
                    Modifier
                        .fillMaxWidth()
                        .padding(
                            start = 20.dp,
                            top = 8.dp,
                            end = 20.dp,
                            bottom = 20.dp
                        )
                        .height(400.dp),
                    contentAlignment = Alignment.TopStart
                ) {
                    // The plot and ZoomControls read the same viewModel.sagZoom, so a button press
                    // changes the scale the plot draws with. Because the plot comes first, the
                    // controls are drawn above it.
                    SagPlot(result, viewModel.sagZoom, modifier = Modifier.fillMaxSize())
                    ZoomControls(
                        viewModel.sagZoom,
                        Modifier
                            .align(Alignment.TopEnd)
                            .padding(top = 8.dp, end = 56.dp)
                    )
                    // The button only sets graphFullscreen to GraphKind.SAG on the view model.
                    ExpandButton(
                        Modifier
                            .align(Alignment.TopEnd)
                            .padding(top = 8.dp, end = 8.dp),
                        onClick = { viewModel.graphFullscreen = GraphKind.SAG }
                    )
                }
            }
        }
    }
}

// 그래프 확대/축소: − · 배율(누르면 원래대로) · +. ZoomState.LEVELS 단계로 움직인다.
@Composable
internal fun ZoomControls(zoom: ZoomState, modifier: Modifier = Modifier) {
    Row(modifier, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        // LEVELS.first() and last() throw on an empty list. The minus button is disabled once
        // scale reaches the first level and plus once it reaches the last. The middle label rounds
        // scale × 100, so 1.25 reads "125%", and a press calls reset.
        HoeButton("−", zoom::zoomOut, enabled = zoom.scale > ZoomState.LEVELS.first(), height = HoeDimens.ButtonInTable, horizontalPadding = 12.dp)
        HoeButton("${(zoom.scale * 100).roundToInt()}%", zoom::reset, height = HoeDimens.ButtonInTable, horizontalPadding = 8.dp)
        HoeButton("+", zoom::zoomIn, enabled = zoom.scale < ZoomState.LEVELS.last(), height = HoeDimens.ButtonInTable, horizontalPadding = 12.dp)
    }
}

// 전체 화면 버튼: 네 모서리 괄호 모양 아이콘.
@Composable
private fun ExpandButton(modifier: Modifier = Modifier, onClick: () -> Unit) {
    Box(
        modifier
            .size(HoeDimens.ButtonInTable)
            .background(HoeColors.bgPanel, HoeShapes.base)
            .border(1.dp, HoeColors.borderInput, HoeShapes.base)
            .semantics { contentDescription = "전체 화면" }
            .plainClick(onClick),
        contentAlignment = Alignment.Center,
    ) {
        Canvas(Modifier.size(14.dp)) {
            // The canvas is square, so w serves as both width and height. Each bracket arm is 35%
            // of the side; at a density of 3, w is 42 px, c is 14.7 px and the stroke is 4.5 px.
            val w = size.width; val c = w * 0.35f; val stroke = 1.5.dp.toPx()
            // (모서리, 가로 방향, 세로 방향)
            for ((corner, dx, dy) in listOf(Triple(Offset(0f, 0f), 1f, 1f), Triple(Offset(w, 0f), -1f, 1f), Triple(Offset(0f, w), 1f, -1f), Triple(Offset(w, w), -1f, -1f))) {
                // The signs point each arm inward from its corner: the top-right corner uses dx =
                // -1, so its horizontal arm runs left from x = w.
                drawLine(HoeColors.textPrimary, corner, corner + Offset(c * dx, 0f), stroke)
                drawLine(HoeColors.textPrimary, corner, corner + Offset(0f, c * dy), stroke)
            }
        }
    }
}

@Composable
private fun ReadValue(value: String) {
    // Read-only values use the secondary colour and numeric style so they look different from the
    // editable NumberCell fields.
    Text(
        value,
        color = HoeColors.textSecondary,
        style = HoeType.b1.merge(HoeType.numeric),
        textAlign = TextAlign.Center
    )
}

/**
 * Lays out one SAG table row: a 240 dp label cell and seven weighted cells that call cell with 0
 * to 6. line = true removes the bottom border entirely; otherwise stable picks borderDefault over
 * borderPanel for it.
 */
@Composable
private fun SagRow(
    label: String,
    readOnly: Boolean = false,
    stable: Boolean = false,
    line: Boolean = false,
    cell: @Composable (Int) -> Unit
) {
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 56.dp)
            .then(
                if (line) {
                    Modifier
                } else {
                    Modifier.bottomLine(
                        if (stable) {
                            HoeColors.borderDefault
                        } else {
                            HoeColors.borderPanel
                        }
                    )
                }
            ),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Cell(
            width = 240.dp,
            align = Alignment.CenterStart,
            start = 20.dp,
            end = 8.dp
        ) {
            // Baseline alignment keeps the smaller "자동" tag on the same baseline as the larger
            // label despite their different text styles.
            Row(verticalAlignment = Alignment.Bottom) {
                Text(
                    label,
                    modifier = Modifier.alignByBaseline(),
                    color = HoeColors.textPrimary,
                    style = HoeType.b1
                )
                // readOnly only adds the tag; whether the cells can be edited depends on what the
                // caller passes as cell.
                if (readOnly) {
                    Text(
                        "자동",
                        modifier = Modifier
                            .padding(start = 8.dp)
                            .alignByBaseline(),
                        color = HoeColors.textTertiary,
                        style = HoeType.b2
                    )
                }
            }
        }
        repeat(7) { index -> Cell { cell(index) } }
    }
}

/**
 * Shows two sections of verdicts from the same result: deviation from the SAG curve for seven
 * bearings, then vertical tolerance between neighbouring bearings for six pairs. Each section has
 * one row per side.
 */
@Composable
private fun SagOutputPanel(result: Sag.Result) {
    HoePanel(modifier = Modifier.fillMaxWidth()) {
        PanelHead(
            "SAG 판정 및 계산값",
            sub = "입력값 변경 시 베어링별 판정과 계산값이 자동 갱신됩니다."
        )
        OutputSection("Deviation from SAG curve", (1..7).map { "No.$it" }, first = false)
        OutputRow("Exhaust side", result.deviationExhaust, 7, "Min~Max", result.valid)
        OutputRow("Man. side", result.deviationMan, 7, "Min~Max", result.valid)
        // The extra "—" keeps the header at seven columns, even though only six bearing pairs
        // exist, so it lines up with the seven cells that OutputRow always draws.
        val vertical = (1..6).map { "$it–${it + 1}" } + "—"
        OutputSection("Vertical tolerance between 2 bearings", vertical, first = true)
        OutputRow(
            "Exhaust side",
            result.verticalExhaust,
            6,
            "0.10 mm",
            result.valid
        )
        OutputRow(
            "Man. side",
            result.verticalMan,
            6,
            "0.10 mm",
            result.valid,
            last = true
        )
    }
}

/**
 * Draws two header rows. In the first, a weighted title box spans the label and bearing columns
 * and two blank cells hold the fixed columns. In the second, a 240 dp blank cell precedes the
 * column labels. The fixed 112 and 152 dp cells keep both rows aligned with OutputRow's limit and
 * verdict columns.
 */
@Composable
private fun OutputSection(
    left: String,
    columns: List<String>,
    first: Boolean
) {
    Row(
        Modifier
            .fillMaxWidth()
            .height(40.dp)
            .background(HoeColors.bgTableHead)
            .then(if (first) Modifier.topLine(HoeColors.borderDefault) else Modifier),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            Modifier.weight(1f),
            contentAlignment = Alignment.Center
        ) {
            Text(
                left,
                color = HoeColors.textHeading,
                style = HoeType.s2
            )
        }
        Cell(width = 112.dp) {
            Text(
                "",
                color = HoeColors.textHeading,
                style = HoeType.s2
            )
        }
        Cell(width = 152.dp) {
            Text(
                "",
                color = HoeColors.textHeading,
                style = HoeType.s2
            )
        }
    }
    Row(
        Modifier
            .fillMaxWidth()
            .height(40.dp)
            .background(HoeColors.bgSubtle)
            .bottomLine(),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Cell(width = 240.dp) {
            Text(
                "",
                color = HoeColors.textSecondary,
                style = HoeType.b2Bold
            )
        }
        columns.forEach {
            Cell {
                Text(
                    it,
                    color = HoeColors.textSecondary,
                    style = HoeType.b2Bold
                )
            }
        }
        Cell(width = 112.dp) {
            Text(
                "",
                color = HoeColors.textTertiary,
                style = HoeType.b2
            )
        }
        Cell(width = 152.dp) {
            Text(
                "",
                color = HoeColors.textTertiary,
                style = HoeType.b2
            )
        }
    }
}

@Composable
private fun OutputRow(
    label: String,
    values: List<Boolean?>,
    valueCount: Int,
    limit: String,
    valid: Boolean,
    last: Boolean = false
) {
    Row(
        Modifier
            .fillMaxWidth()
            .height(48.dp)
            .then(if (last) Modifier else Modifier.bottomLine()),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Cell(
            width = 240.dp,
            align = Alignment.CenterStart,
            start = 20.dp
        ) {
            Text(
                label,
                color = HoeColors.textPrimary,
                style = HoeType.b1
            )
        }
        // Seven cells are always drawn so the row keeps the header's grid, and cells at or past
        // valueCount stay empty. When valid is false every drawn cell shows a dash, and getOrNull
        // turns a values list shorter than valueCount into dashes instead of an exception.
        repeat(7) { index ->
            Cell {
                if (index < valueCount) {
                    JudgeText(if (valid) values.getOrNull(index) else null)
                }
            }
        }
        Cell(width = 112.dp) {
            Text(
                limit,
                color = HoeColors.textTertiary,
                style = HoeType.b2
            )
        }
        Cell(width = 152.dp) {
            // The row verdict comes from Sag.Result.verdict only when the result is valid. A null
            // verdict falls back to the text from Sag.limitText, and a Boolean shows Inside or
            // Outside limit with the matching tone.
            val pass = if (valid) Sag.Result.verdict(values) else null
            if (pass == null) {
                Text(
                    Sag.limitText(values, valid),
                    color = HoeColors.textTertiary,
                    style = HoeType.s2
                )
            } else {
                StatusText(
                    if (pass) "Inside limit" else "Outside limit",
                    if (pass) Tone.GOOD else Tone.BAD,
                    color = HoeColors.textHeading,
                    bold = true
                )
            }
        }
    }
}
