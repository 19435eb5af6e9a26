/*
 * Composes the measure-and-analysis screen from ShaftViewModel state: a 4:8 two-column area with
 * live readings and the result on the left, the analysis plot and range controls on the right, and
 * the pressure table full width below. Every panel reads its values from the view model during
 * composition and sends button taps, selections and text edits back through view-model methods or
 * objects built from it. The screen keeps no state of its own beyond the table's scroll position
 * and the pressure cells' typed text. The table scrolls to a row when the view model's
 * scrollRequest names its uid.
 */
package com.dralaren.shaftreaction.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.dralaren.shaftreaction.shaft.Fmt
import com.dralaren.shaftreaction.shaft.Phase
import com.dralaren.shaftreaction.shaft.Tone
import com.dralaren.shaftreaction.theme.ChartColors
import com.dralaren.shaftreaction.theme.HoeColors
import com.dralaren.shaftreaction.theme.HoeDimens
import com.dralaren.shaftreaction.theme.HoeType
import com.dralaren.shaftreaction.ui.app.BarRow
import com.dralaren.shaftreaction.ui.app.MeasurePhase
import com.dralaren.shaftreaction.ui.app.ShaftViewModel
import com.dralaren.shaftreaction.ui.charts.AnalysisPlot
import com.dralaren.shaftreaction.ui.charts.Legend
import com.dralaren.shaftreaction.ui.charts.LegendItem
import com.dralaren.shaftreaction.ui.charts.PressureDial
import com.dralaren.shaftreaction.ui.components.Affix
import com.dralaren.shaftreaction.ui.components.ButtonKind
import com.dralaren.shaftreaction.ui.components.Col
import com.dralaren.shaftreaction.ui.components.Gap
import com.dralaren.shaftreaction.ui.components.Headline
import com.dralaren.shaftreaction.ui.components.HoeButton
import com.dralaren.shaftreaction.ui.components.HoeInput
import com.dralaren.shaftreaction.ui.components.HoePanel
import com.dralaren.shaftreaction.ui.components.HoeSelect
import com.dralaren.shaftreaction.ui.components.PanelFoot
import com.dralaren.shaftreaction.ui.components.PanelHead
import com.dralaren.shaftreaction.ui.components.SelectOption
import com.dralaren.shaftreaction.ui.components.StatusText
import com.dralaren.shaftreaction.ui.components.TableEmptyRow
import com.dralaren.shaftreaction.ui.components.TableHead
import com.dralaren.shaftreaction.ui.components.TableRow
import com.dralaren.shaftreaction.ui.components.VerdictText

/**
 * 측정·분석 화면: 실시간 패널(압력 다이얼, 변위, SET 0, Lifting/Lowering), 분석 그래프, 결과와 분석 저장,
 * 표시 구간(공통 종료점), 압력별 L/D 표.
 */
@Composable
fun MeasureScreen(viewModel: ShaftViewModel) = ScreenColumn(viewModel) {
    // The same phaseStatusText appears under the headline and in the live panel's foot bar.
    Headline(title = "측정·분석", sub = viewModel.phaseStatusText())
    Gap(12.dp)
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
        Column(Modifier.weight(4f), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            LivePanel(viewModel)
            OutcomePanel(viewModel)
        }
        Column(Modifier.weight(8f), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // The axis toggle is passed in as an AxisSwap built from the view model's swapped
            // flag, so AnalysisGrid only reads it and calls its onToggle.
            AnalysisGrid(viewModel, AxisSwap(viewModel.analysisAxes.swapped, AnalysisGridToggleAxisSwap(viewModel)))
            RangePanel(viewModel)
        }
    }
    Gap(12.dp)
    BarPanel(viewModel)
}

@Composable
private fun LivePanel(viewModel: ShaftViewModel) {
    val unit = viewModel.pressureUnit
    val live = viewModel.live
    val received = viewModel.liveReceived
    HoePanel(Modifier.fillMaxWidth()) {
        PanelHead(title = "실시간 측정", sub = viewModel.deviceContextText())
        Column(Modifier.padding(HoeDimens.PanelPadding), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            PressureDial(live.pressure, unit.text(1000.0, 0))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("압력", color = HoeColors.textSecondary, style = HoeType.b1, modifier = Modifier.width(64.dp))
                // Pressure goes through unit.text with one decimal, while displacement below is
                // always formatted in mm with three decimals and no unit conversion.
                Text(unit.text(live.pressure, 1), color = HoeColors.textHeading, style = HoeType.kpi.merge(HoeType.numeric), modifier = Modifier.weight(1f))
                // The status switches between 수신 (GOOD) and 대기 (NEUTRAL) from the liveReceived
                // pressure flag alone.
                StatusText(if (received.pressure) "수신" else "대기", if (received.pressure) Tone.GOOD else Tone.NEUTRAL)
            }
            Text("최고 ${unit.text(viewModel.peakPressureBar, 1)}", color = HoeColors.textTertiary, style = HoeType.b2)
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("변위", color = HoeColors.textSecondary, style = HoeType.b1, modifier = Modifier.width(64.dp))
                Text("${Fmt.fixed(live.displacement, 3)} mm", color = HoeColors.textHeading, style = HoeType.kpi.merge(HoeType.numeric), modifier = Modifier.weight(1f))
                HoeButton("SET 0", LivePanelSetGaugeZero(viewModel), height = HoeDimens.ButtonInTable)
            }
            StatusText(if (received.displacement) "게이지 수신" else "게이지 대기", if (received.displacement) Tone.GOOD else Tone.NEUTRAL)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Both buttons key off one measurePhase: the button of the running phase reads 종료
                // and shows as selected, the other reads 시작; taps go to the toggle methods.
                val phase = viewModel.measurePhase
                HoeButton(
                    if (phase == MeasurePhase.LIFTING) "Lifting 종료" else "Lifting 시작",
                    viewModel::toggleLifting,
                    Modifier.weight(1f),
                    kind = ButtonKind.FILL,
                    height = HoeDimens.ButtonBig,
                    selected = phase == MeasurePhase.LIFTING,
                )
                HoeButton(
                    if (phase == MeasurePhase.LOWERING) "Lowering 종료" else "Lowering 시작",
                    viewModel::toggleLowering,
                    Modifier.weight(1f),
                    kind = ButtonKind.FILL,
                    height = HoeDimens.ButtonBig,
                    selected = phase == MeasurePhase.LOWERING,
                )
            }
        }
        // The foot text takes weight 1f, so a long status wraps within the panel width.
        PanelFoot {
            Text(viewModel.phaseStatusText(), color = HoeColors.textSecondary, style = HoeType.b2, modifier = Modifier.weight(1f))
        }
    }
}

@Composable
private fun AnalysisGrid(viewModel: ShaftViewModel, axisSwap: AxisSwap) {
    HoePanel(Modifier.fillMaxWidth()) {
        PanelHead(title = "분석 그래프", sub = viewModel.analysisMethodText()) {
            HoeButton("축 전환", axisSwap.onToggle, selected = axisSwap.swapped, height = HoeDimens.ButtonInTable)
            HoeButton("자동 복원", viewModel::restoreAnalysisAuto, height = HoeDimens.ButtonInTable)
        }
        Legend(
            listOf(
                LegendItem("Lifting", ChartColors.lift),
                LegendItem("Lowering", ChartColors.lower),
                LegendItem("분석선 L", ChartColors.lineL, thick = true),
                LegendItem("분석선 D", ChartColors.lineD, thick = true),
                LegendItem("평균", ChartColors.mean, dash = floatArrayOf(4f, 3f)),
            ),
            Modifier.padding(start = 20.dp, top = 12.dp, end = 20.dp),
        )
        // The zoom controls are declared after the plot in the same fixed 400dp box, so they are
        // drawn over the plot's top-end corner.
        Box(Modifier.fillMaxWidth().padding(start = 20.dp, top = 8.dp, end = 20.dp, bottom = 20.dp).height(400.dp)) {
            AnalysisPlot(viewModel, Modifier.fillMaxSize())
            ZoomControls(viewModel.analysisZoom, Modifier.align(Alignment.TopEnd).padding(top = 8.dp, end = 8.dp))
        }
    }
}

@Composable
private fun RangePanel(viewModel: ShaftViewModel) {
    // selectingCommonEnd drives both the button label and its selected look; the status line below
    // comes from rangeStatus.
    val selecting = viewModel.selectingCommonEnd
    HoePanel(Modifier.fillMaxWidth()) {
        PanelHead(title = "기록 표시 구간", sub = viewModel.displayedRangeText()) {
            HoeButton(
                if (selecting) "선택 취소" else "공통 종료점 선택",
                RangePanelToggleCommonEndSelection(viewModel),
                selected = selecting,
                height = HoeDimens.ButtonInTable,
            )
        }
        PanelFoot {
            Text(viewModel.rangeStatus, color = HoeColors.textSecondary, style = HoeType.b2, modifier = Modifier.weight(1f))
        }
    }
}

@Composable
private fun OutcomePanel(viewModel: ShaftViewModel) {
    // The outcome is fetched on every composition and supplies the text for all three rows,
    // including the criterion row's label.
    val outcome = viewModel.analysisOutcome()
    HoePanel(Modifier.fillMaxWidth()) {
        PanelHead(title = "분석 결과", sub = viewModel.analysisMethodText())
        Column(Modifier.padding(HoeDimens.PanelPadding), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            OutcomeRow("최종 반력") { Text(outcome.reactionText, color = HoeColors.textHeading, style = HoeType.s1.merge(HoeType.numeric)) }
            OutcomeRow(outcome.criterionLabel) { Text(outcome.ratioText, color = HoeColors.textHeading, style = HoeType.s1.merge(HoeType.numeric)) }
            OutcomeRow("판정") { VerdictText(outcome.verdictText) }
        }
        PanelFoot {
            // An empty weighted box pushes the save button to the end of the foot bar.
            Box(Modifier.weight(1f))
            HoeButton("분석 저장", viewModel::saveAnalysis, kind = ButtonKind.FILL)
        }
    }
}

@Composable
private fun OutcomeRow(label: String, value: @Composable () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(label, color = HoeColors.textSecondary, style = HoeType.b1, modifier = Modifier.weight(1f))
        value()
    }
}

/**
 * Five columns: four equal data columns for lift and lower pressure and value, and a narrower
 * fifth for the delete button; the header and every row use this list.
 */
private val BAR_COLS = listOf(
    Col(1f, TextAlign.Center),
    Col(1f, TextAlign.Center),
    Col(1f, TextAlign.Center),
    Col(1f, TextAlign.Center),
    Col(0.6f, TextAlign.Center),
)

@Composable
private fun BarPanel(viewModel: ShaftViewModel) {
    val table = viewModel.barTable
    val unit = viewModel.pressureUnit
    HoePanel(Modifier.fillMaxWidth()) {
        PanelHead(title = "압력별 변위 (L/D)", sub = viewModel.barStatus) {
            // Interval options are fixed at 5, 10, 20 and 50 bar, and the selected one comes from
            // table.interval.
            HoeSelect(
                selected = table.interval,
                options = listOf(5, 10, 20, 50).map { SelectOption(it, "간격 $it bar") },
                onSelect = BarPanelChangeInterval(viewModel),
                modifier = Modifier.width(140.dp),
            )
            // Enter in this input and the 행 추가 button both use a BarPanelAddRow built from the
            // view model, so both add a row the same way.
            HoeInput(
                value = viewModel.customBarText,
                onValueChange = { viewModel.customBarText = it },
                modifier = Modifier.width(140.dp),
                placeholder = "추가 압력",
                mono = true,
                suffix = Affix(unit.label),
                onReturn = BarPanelAddRow(viewModel),
            )
            HoeButton("행 추가", BarPanelAddRow(viewModel))
        }
        // Pressure headers carry the current unit label; the delete column has an empty header.
        TableHead(BAR_COLS, listOf("L 압력 (${unit.label})", "L값 (mm)", "D 압력 (${unit.label})", "D값 (mm)", ""))
        val listState = rememberLazyListState()
        // 새로 기록되거나 추가된 행으로 스크롤한다.
        LaunchedEffect(table.scrollRequest) {
            // The effect restarts whenever scrollRequest changes; a uid matching no row gives -1
            // and no scroll, and an unchanged request does not scroll again.
            val index = table.rows.indexOfFirst { it.uid == table.scrollRequest }
            if (index >= 0) listState.animateScrollToItem(index)
        }
        // With no rows, the empty message replaces the list; the LaunchedEffect above still runs
        // but finds no index.
        if (table.rows.isEmpty()) {
            TableEmptyRow("측정을 시작하면 설정 간격마다 L·D 값이 기록됩니다.")
        } else {
            // The list has a fixed 360dp height, so it scrolls inside the panel rather than
            // growing with its rows.
            LazyColumn(Modifier.fillMaxWidth().height(360.dp), state = listState) {
                // Keying items by uid keeps each row's remembered cell text with that row when
                // rows are inserted or removed.
                items(table.rows, key = { it.uid }) { row ->
                    val recent = table.recent?.first == row.uid
                    // The row whose uid equals the first element of table.recent gets the selected
                    // background; the others use the panel color.
                    TableRow(
                        BAR_COLS,
                        listOf(
                            { PressureCell(viewModel, row, Phase.LIFTING) },
                            { ValueCell(viewModel, row, Phase.LIFTING) },
                            { PressureCell(viewModel, row, Phase.LOWERING) },
                            { ValueCell(viewModel, row, Phase.LOWERING) },
                            { HoeButton("삭제", { viewModel.deleteBarRow(row) }, kind = ButtonKind.DANGER_TEXT, height = HoeDimens.ButtonInTable) },
                        ),
                        height = HoeDimens.TableRowInputHeight,
                        background = if (recent) HoeColors.selected else HoeColors.bgPanel,
                    )
                }
            }
        }
    }
}

// 압력 칸: 입력 중인 글자를 그대로 보여 주고(예: "12."), 바뀔 때마다 행의 압력으로 반영한다.
@Composable
private fun PressureCell(viewModel: ShaftViewModel, row: BarRow, phase: Phase) {
    val unit = viewModel.pressureUnit
    // Keyed by uid, phase and unit, so the typed text survives recomposition but is rebuilt from
    // the row's bar value when the unit changes, converted and trimmed to two decimals; a null
    // pressure starts empty.
    var text by remember(row.uid, phase, unit) {
        mutableStateOf(row.bar(phase)?.let { Fmt.trim(unit.fromBar(it), 2) } ?: "")
    }
    // Every keystroke updates the local text and passes the raw string to editBarPressure; later
    // changes to the row's pressure do not replace the text until a key changes.
    HoeInput(
        value = text,
        onValueChange = { text = it; viewModel.editBarPressure(row, phase, it) },
        modifier = Modifier.fillMaxWidth(),
        mono = true,
        textAlign = TextAlign.Center,
    )
}

@Composable
private fun ValueCell(viewModel: ShaftViewModel, row: BarRow, phase: Phase) {
    // Unlike PressureCell, this cell keeps no local text: it always shows row.value(phase), so an
    // edit appears only as far as editBarValue stores it in the row.
    HoeInput(
        value = row.value(phase),
        onValueChange = { viewModel.editBarValue(row, phase, it) },
        modifier = Modifier.fillMaxWidth(),
        placeholder = "—",
        mono = true,
        textAlign = TextAlign.Center,
    )
}
