/*
 * Builds the data and history screen for the view model's active test. The top panel groups the
 * test's saved sessions by bearing for whole-bearing Excel export. Below it, a per-session table
 * offers single-session export, and clicking a bearing name opens an inline raw-value detail.
 * RecordsPanel then shows the received values of viewModel.dataSession(), the selected value, the
 * analysis-line result and the correction history. Two view-model fields are shared across the
 * sections: historyView switches both the detail table and the records table between the selected
 * range and all raw values, and selectedDataRecordIndex picks the highlighted record as an index
 * into the currently visible list.
 */
package com.dralaren.shaftreaction.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import com.dralaren.shaftreaction.shaft.Fmt
import com.dralaren.shaftreaction.shaft.reactionFromPressure
import com.dralaren.shaftreaction.shaft.Session
import com.dralaren.shaftreaction.shaft.Tone
import com.dralaren.shaftreaction.shaft.sessionHistoryState
import com.dralaren.shaftreaction.shaft.usesAbsoluteRange
import com.dralaren.shaftreaction.shaft.visibleRecords
import com.dralaren.shaftreaction.theme.HoeColors
import com.dralaren.shaftreaction.theme.HoePalette
import com.dralaren.shaftreaction.theme.HoeShapes
import com.dralaren.shaftreaction.theme.HoeType
import com.dralaren.shaftreaction.ui.app.HistoryView
import com.dralaren.shaftreaction.ui.app.ShaftViewModel
import com.dralaren.shaftreaction.ui.components.Col
import com.dralaren.shaftreaction.ui.components.Field
import com.dralaren.shaftreaction.ui.components.Gap
import com.dralaren.shaftreaction.ui.components.HoeButton
import com.dralaren.shaftreaction.ui.components.HoeInput
import com.dralaren.shaftreaction.ui.components.HoePanel
import com.dralaren.shaftreaction.ui.components.Headline
import com.dralaren.shaftreaction.ui.components.InputState
import com.dralaren.shaftreaction.ui.components.PanelHead
import com.dralaren.shaftreaction.ui.components.Segmented
import com.dralaren.shaftreaction.ui.components.StatusDot
import com.dralaren.shaftreaction.ui.components.TableEmptyRow
import com.dralaren.shaftreaction.ui.components.TableHead
import com.dralaren.shaftreaction.ui.components.TableRow
import com.dralaren.shaftreaction.ui.components.CellText
import com.dralaren.shaftreaction.ui.components.bottomLine
import com.dralaren.shaftreaction.ui.components.plainClick

/**
 * Column weight lists for each table; every list sums to 100 and must have exactly as many entries
 * as the header labels and row cells of the table that uses it (4 here, 9 for sessions, 4 for
 * detail, 6 for records, 4 for corrections).
 */
private val exportCols: List<Col> = listOf(Col(25f), Col(20f), Col(20f), Col(35f))

/**
 * The display end point column also gets a 48 dp minimum width so its unit text is not squeezed
 * below that.
 */
private val sessionCols: List<Col> = listOf(
    Col(11f), Col(6f), Col(16f), Col(10f, align = TextAlign.End), Col(9f, align = TextAlign.End),
    Col(13f, minWidth = 48.dp), Col(9f), Col(13f), Col(13f),
)

internal val detailCols: List<Col> = listOf(
    Col(25f), Col(25f), Col(25f, align = TextAlign.End), Col(25f, align = TextAlign.End),
)

internal val recordCols: List<Col> = listOf(
    Col(10f), Col(16f), Col(18f), Col(20f, align = TextAlign.End),
    Col(18f, align = TextAlign.End), Col(18f, align = TextAlign.End),
)

private val correctionCols: List<Col> = listOf(Col(20f), Col(20f), Col(24f), Col(36f))

/**
 * Top-level screen composable; the export and session tables use only sessions whose testKey
 * matches the active test, while the records panel reads its own session from the view model.
 */
@Composable
fun DataScreen(viewModel: ShaftViewModel) {
    val activeTest = viewModel.activeTest
    val pressureUnit = viewModel.pressureUnit
    // Filtered once per composition; sessions belonging to other tests appear in neither table of
    // the first panel.
    val testSessions = viewModel.sessions.filter { it.testKey == activeTest.key }

    ScreenColumn(viewModel) {
        Headline(
            title = "데이터·이력",
            sub = "베어링별 저장 기록 내보내기 · 회차별 측정 기록 조회 · 수신값과 보정 이력 확인",
        )
        Gap(12.dp)

        HoePanel(Modifier.fillMaxWidth()) {
            PanelHead(
                title = "베어링별 전체 회차 내보내기",
                sub = "${activeTest.project} · 측정 ${activeTest.measurementCount}개 회차 · 저장 기록 ${testSessions.size}건",
            )
            Column(Modifier.padding(20.dp)) {
                Text(
                    "Excel 첫 시트 「전체 수신값」에 저장된 모든 압력·변위 수신값이 한 건당 한 행씩 포함됩니다. 최종값 요약은 별도 시트입니다.",
                    style = HoeType.b2,
                    color = HoeColors.textTertiary,
                    modifier = Modifier.padding(bottom = 12.dp),
                )
                TableHead(exportCols, listOf("베어링", "측정 회차", "저장 기록", "전체 회차 Excel"))
                // groupBy keeps the first-seen order of bearing names, so export rows follow the
                // order of testSessions; the map is empty exactly when testSessions is empty.
                val groups = testSessions.groupBy { it.bearingName }
                if (groups.isEmpty()) {
                    TableEmptyRow("이 프로젝트에 저장된 베어링 측정 기록이 없습니다.")
                }
                for ((bearing, list) in groups) {
                    TableRow(
                        height = 48.dp,
                        cols = exportCols,
                        cells = listOf(
                            { CellText(bearing) },
                            {
                                // Blank rounds fall back to the active test's round before
                                // de-duplication, e.g. rounds "", "2", "2" with active round "1"
                                // render as "1, 2".
                                CellText(
                                    list.map { it.round.ifEmpty { activeTest.round } }
                                        .distinct()
                                        .joinToString(", "),
                                )
                            },
                            { CellText("${list.size}건") },
                            {
                                // Exports every session of this bearing at once, unlike the
                                // per-session button further down.
                                HoeButton(
                                    "전체 회차 Excel",
                                    onClick = { viewModel.exportBearingXlsx(bearing) },
                                    height = 36.dp,
                                    horizontalPadding = 12.dp,
                                )
                            },
                        ),
                    )
                }

                Row(
                    Modifier.padding(top = 24.dp, bottom = 12.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Bottom,
                ) {
                    Text(
                        "회차별 측정 기록",
                        style = HoeType.s2,
                        color = HoeColors.textHeading,
                        modifier = Modifier.alignByBaseline(),
                    )
                    Text(
                        "측정·분석에서 데이터 저장한 결과와 수신 원시값을 구분해 조회합니다.",
                        style = HoeType.b2,
                        color = HoeColors.textTertiary,
                        modifier = Modifier.alignByBaseline(),
                    )
                }
                TableHead(sessionCols, listOf(
                    "베어링", "회차", "Test ID", "최종 반력", "전체 수신 수",
                    "기록 표시 종료점", "분석 상태", "저장 시각", "Excel 파일",
                ))
                if (testSessions.isEmpty()) TableEmptyRow("이 프로젝트에서 종료된 측정이 없습니다.")
                // Rows are listed in reverse of the stored session order.
                for (session in testSessions.reversed()) {
                    TableRow(
                        height = 48.dp, cols = sessionCols,
                        cells = listOf(
                            { LinkText(session.bearingName, onClick = { viewModel.selectDataSession(session) }) },
                            { CellText(session.round.ifEmpty { activeTest.round }) },
                            { CellText(activeTest.id) },
                            {
                                // The reaction is shown only when the final result was applied and
                                // the stored text is neither empty nor the dash placeholder; any
                                // other case shows the not-calculated label.
                                CellText(
                                    if (session.analysisResult.finalApplied &&
                                        session.analysisResult.reaction.isNotEmpty() &&
                                        session.analysisResult.reaction != "—"
                                    ) session.analysisResult.reaction else "미산출",
                                    numeric = true,
                                )
                            },
                            { CellText(session.records.size.toString(), numeric = true) },
                            {
                                // A null end pressure means no display end point is set, shown as
                                // the whole range; otherwise it is formatted through the current
                                // pressure unit with one decimal.
                                val lastV = session.displayEndPressureBar
                                val s = if (lastV == null) "전체"
                                else "${pressureUnit.number(lastV, 1)} ${pressureUnit.label}"
                                CellText(s)
                            },
                            { CellText(sessionHistoryState(session)) },
                            { CellText(session.endedAt, color = HoeColors.textSecondary, numeric = true) },
                            {
                                HoeButton(
                                    "Excel 저장",
                                    onClick = { viewModel.exportSessionXlsx(session) },
                                    height = 36.dp,
                                    horizontalPadding = 12.dp,
                                )
                            },
                        ),
                    )
                }
                // The detail table appears under the session rows only while the view model
                // reports a picked session, which the bearing link sets through selectDataSession.
                viewModel.selectedDataSession()?.let { picked ->
                    SessionDetail(viewModel = viewModel, session = picked)
                }
            }
        }

        Row(
            Modifier
                .padding(top = 24.dp, bottom = 12.dp)
                .heightIn(min = 48.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Bottom,
        ) {
            Text(
                "데이터 로그 · 보정 이력",
                style = HoeType.s1,
                color = HoeColors.textHeading,
                modifier = Modifier.alignByBaseline(),
            )
            Text(
                "압력·변위 수신값과 분석선 보정 결과를 분리하여 조회",
                style = HoeType.b2,
                color = HoeColors.textTertiary,
                modifier = Modifier.alignByBaseline(),
            )
        }
        // Summary banner for the active test, shown between the session panel and the records
        // panel.
        Row(
            Modifier
                .fillMaxWidth()
                .background(HoePalette.Gray0, HoeShapes.base)
                .border(1.dp, HoeColors.borderDefault, HoeShapes.base)
                .padding(horizontal = 16.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                StatusDot(Tone.GOOD)
                Text("현재 시험", style = HoeType.b1.copy(fontWeight = FontWeight.Bold), color = HoeColors.textHeading)
            }
            Text(
                "측정 ${activeTest.measurementCount}개 회차 · ${activeTest.id} · 시험일 ${Fmt.date(activeTest.startedAt)}",
                style = HoeType.b1,
                color = HoeColors.textSecondary,
            )
        }
        Gap(12.dp)

        RecordsPanel(viewModel = viewModel)
    }
}

/** 표 안의 밑줄 링크 텍스트. */
@Composable
internal fun LinkText(text: String, selected: Boolean = false, onClick: () -> Unit) {
    // Colour switches to the brand text colour when selected; padding is applied after plainClick,
    // so the 8 dp above and below the text is part of the click area.
    Text(
        text,
        style = HoeType.s2,
        color = if (selected) HoeColors.brandText else HoeColors.textHeading,
        textDecoration = TextDecoration.Underline,
        modifier = Modifier.plainClick(onClick = onClick).padding(vertical = 8.dp),
    )
}

/**
 * Shows the picked session's records in a compact four-column table, filtered by the same
 * visibleRecords rule and historyView setting as RecordsPanel.
 */
@Composable
private fun SessionDetail(viewModel: ShaftViewModel, session: Session) {
    val pressureUnit = viewModel.pressureUnit
    // The third argument is true only in ALL view, so the same session can show fewer rows in
    // SELECTED view depending on displayEndSteps.
    val visible = visibleRecords(session.records, session.displayEndSteps, viewModel.historyView == HistoryView.ALL)
    Column(
        Modifier
            .padding(top = 16.dp)
            .fillMaxWidth()
            .background(HoePalette.Gray0),
    ) {
        Box(Modifier.fillMaxWidth().height(1.dp).background(HoeColors.borderPanel))
        Text(
            "${session.bearingName} · ${session.gaugeId} · " +
                if (viewModel.historyView == HistoryView.ALL) "전체 원시값" else "선택 구간",
            style = HoeType.s2,
            color = HoeColors.textHeading,
            modifier = Modifier.padding(top = 16.dp, bottom = 12.dp),
        )
        TableHead(detailCols, listOf(
            "시각", "구간", "압력 (${pressureUnit.label})", "오프셋 적용 변위 (mm)",
        ))
        // The max height bounds the lazy list, so long record lists scroll inside a 200 dp area
        // instead of growing the panel.
        LazyColumn(Modifier.fillMaxWidth().heightIn(max = 200.dp)) {
            itemsIndexed(visible) { _, sample ->
                TableRow(
                    height = 48.dp, cols = detailCols,
                    cells = listOf(
                        { CellText(Fmt.time(sample.time), numeric = true) },
                        { CellText(sample.phase.koLabel, color = HoeColors.textSecondary) },
                        { CellText(pressureUnit.text(sample.pressure), numeric = true) },
                        { CellText(Fmt.fixed(sample.displacement, 4), numeric = true) },
                    ),
                )
            }
        }
    }
}

/** 측정 수신값 패널. */
@Composable
private fun RecordsPanel(viewModel: ShaftViewModel) {
    // Shows received values, the selected value, the analysis result and corrections for
    // viewModel.dataSession(); every section falls back to empty lists or dashes when that session
    // is null.
    val pressureUnit = viewModel.pressureUnit
    val session = viewModel.dataSession()
    val records = session?.records ?: emptyList()
    val allView = viewModel.historyView == HistoryView.ALL
    // visible is empty whenever session is null, which later code in this function relies on.
    val visible = if (session == null) emptyList() else visibleRecords(records, session.displayEndSteps, allView)
    // The stored index is kept only if it still fits the visible list, otherwise the last visible
    // row is used; e.g. a stored 7 after switching to a 5-row view becomes 4, and an empty list
    // gives -1, so selected is null.
    val selectedIndex = viewModel.selectedDataRecordIndex?.takeIf { it in visible.indices } ?: visible.lastIndex
    val selected = visible.getOrNull(selectedIndex)

    HoePanel(Modifier.fillMaxWidth()) {
        PanelHead(
            title = "측정 수신값",
            rightSlot = {
                Segmented(
                    options = listOf(HistoryView.SELECTED to "선택 구간", HistoryView.ALL to "전체 원시값"),
                    value = viewModel.historyView,
                    onChange = viewModel::changeHistoryView,
                )
            },
        )
        // Same end-point rule as the session table: null means not set, otherwise one decimal in
        // the current unit.
        val last = session?.displayEndPressureBar
        val end = if (last == null) "표시 종료점 미설정"
        else "표시 종료 ${pressureUnit.number(last, 1)} ${pressureUnit.label}"
        Text(
            if (session != null)
                "${session.bearingName} · ${if (allView) "전체 원시값" else "선택 구간"} ${visible.size}/${records.size}건 · $end · 압력계 ${session.pressureId} / 디지털 게이지 ${session.gaugeId}"
            else "이 시험에 저장된 측정 기록이 없습니다.",
            style = HoeType.b2,
            color = HoeColors.textSecondary,
            modifier = Modifier
                .fillMaxWidth()
                .bottomLine()
                .padding(horizontal = 20.dp, vertical = 10.dp),
        )
        TableHead(recordCols, listOf("순번", "수신 시각", "구간", "압력", "적용 변위", "환산 하중"))
        // The empty message separates records that exist but fall outside the chosen range from a
        // session with no records at all.
        if (visible.isEmpty()) {
            TableEmptyRow(
                if (records.isNotEmpty()) "선택한 표시 구간에 해당하는 수신값이 없습니다. 전체 원시값을 선택해 확인하세요."
                else "이 시험에서 측정·분석 데이터를 기록하면 압력·변위 수신값이 여기에 표시됩니다.",
            )
        } else {
            LazyColumn(Modifier.fillMaxWidth().heightIn(max = 240.dp)) {
                itemsIndexed(visible) { i, record ->
                    val originalIndex = session?.records?.indexOfFirst {
                        it.time == record.time &&
                            it.pressure == record.pressure &&
                            it.rawDisplacement == record.rawDisplacement
                    } ?: i
                    TableRow(
                        height = 42.dp, cols = recordCols,
                        background = if (i == selectedIndex) HoeColors.selected else Color.Transparent,
                        cells = listOf(
                            { CellText(if (originalIndex >= 0) "${originalIndex + 1}" else "${i + 1}", numeric = true) },
                            { CellText(Fmt.time(record.time), color = HoeColors.textSecondary, numeric = true) },
                            { CellText(record.phase.koLabel, color = HoeColors.textSecondary) },
                            { CellText(pressureUnit.text(record.pressure), numeric = true) },
                            { CellText(Fmt.fixed(record.displacement, 4), numeric = true) },
                            {
                                // session is non-null here because rows exist only when visible is
                                // non-empty; the load is derived from the record's pressure and
                                // the session area, shown to one decimal.
                                val load = reactionFromPressure(record.pressure, session!!.area)
                                CellText(Fmt.fixed(load, 1), numeric = true)
                            },
                        ),
                        onClick = { viewModel.selectedDataRecordIndex = i },
                    )
                }
            }
        }
    }

    // IntrinsicSize.Min with fillMaxHeight on both panels makes the two side-by-side panels take
    // the height of the taller one.
    Row(
        Modifier.fillMaxWidth().padding(top = 12.dp).height(IntrinsicSize.Min),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        HoePanel(Modifier.weight(1f).fillMaxHeight()) {
            PanelHead(title = "선택 수신값", sub = "조회 전용")
            Column(Modifier.padding(20.dp)) {
                Row(horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.Top) {
                    // Every field shows a dash when no record is selected.
                    ReadonlyField("압력계 수신값", selected?.let { pressureUnit.text(it.pressure) } ?: "—", Modifier.weight(1f))
                    ReadonlyField(
                        "디지털 게이지 적용값",
                        selected?.let { "${Fmt.fixed(it.displacement, 4)} mm" } ?: "—",
                        Modifier.weight(1f),
                    )
                }
                Gap(16.dp)
                Row(horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.Top) {
                    ReadonlyField("측정 구간", selected?.phase?.koLabel ?: "—", Modifier.weight(1f))
                    ReadonlyField("수신 시각", selected?.let { Fmt.dateTimeSeconds(it.time) } ?: "—", Modifier.weight(1f))
                }
                // With a selected record, shows raw displacement, offset and applied value side by
                // side; without one, a general note about how offsets are applied.
                Text(
                    selected?.let {
                        "변위 원본 ${Fmt.fixed(it.rawDisplacement, 4)} mm · 오프셋 ${Fmt.fixed(it.displacementOffset, 4)} mm · 적용값 ${Fmt.fixed(it.displacement, 4)} mm. 원본이 0이면 적용값도 0입니다. 기울기 보정은 별도 이력입니다."
                    } ?: "측정 전 설정한 게이지 오프셋을 표시·분석·저장값에 적용하며 원본 수신값도 별도로 보존합니다.",
                    style = HoeType.b2,
                    color = HoeColors.textTertiary,
                    modifier = Modifier.padding(top = 12.dp),
                )
            }
        }
        HoePanel(Modifier.weight(1f).fillMaxHeight()) {
            PanelHead(title = "분석선 계산 결과", sub = "조회 전용")
            Column(Modifier.padding(20.dp)) {
                val result = session?.analysisResult
                // applied is true only when result is non-null and finalApplied is set, so the
                // result!! calls below are reached only behind applied && and never see null.
                val applied = result?.finalApplied == true
                KvRow("Test ID", viewModel.activeTest.id)
                KvRow("선택 베어링", session?.bearingName ?: "—")
                KvRow("최종 반력", if (applied && result!!.reaction != "—") result.reaction else "—")
                // Label switches between an allowed reaction range and a ratio to target depending
                // on the session condition; the call is made on a possibly null condition.
                KvRow(
                    if (session?.condition.usesAbsoluteRange()) "허용 반력 범위" else "목표 대비 비율",
                    if (applied && result!!.ratio != "—") result.ratio else "—",
                )
                // The stored verdict is shown only when applied and not the waiting-for-analysis
                // placeholder; otherwise the saved-but-not-analyzed label is shown.
                KvRow(
                    "판정",
                    if (applied && result!!.verdict != "분석 대기") result.verdict else "수신값 저장 · 분석 전",
                )
            }
        }
    }

    HoePanel(Modifier.fillMaxWidth().padding(top = 12.dp)) {
        PanelHead(title = "분석선 보정 이력")
        TableHead(correctionCols, listOf("시각", "작업자", "대상", "변경"))
        // Corrections are listed in stored order; the change column allows two lines because it
        // holds the longest text.
        val corrections = session?.corrections ?: emptyList()
        if (corrections.isEmpty()) TableEmptyRow("저장된 분석선 보정 이력이 없습니다.")
        for (item in corrections) {
            TableRow(
                height = 48.dp, cols = correctionCols,
                cells = listOf(
                    { CellText(item.time, numeric = true) },
                    { CellText(item.worker) },
                    { CellText(item.target) },
                    { CellText(item.change, maxLines = 2) },
                ),
            )
        }
    }
}

/** 읽기 전용 입력 칸. */
@Composable
private fun ReadonlyField(label: String, value: String, modifier: Modifier) {
    Field(label, modifier = modifier) {
        // onValueChange ignores input, so the shown text changes only when the caller passes a new
        // value.
        HoeInput(value = value, onValueChange = {}, state = InputState.READONLY, modifier = Modifier.fillMaxWidth())
    }
}

/**
 * Key-value row splitting the width evenly: muted label on the left, right-aligned numeric-styled
 * value on the right, at least 44 dp tall with a bottom divider.
 */
@Composable
fun KvRow(label: String, value: String) {
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 44.dp)
            .bottomLine(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, style = HoeType.b1, color = HoeColors.textTertiary, modifier = Modifier.weight(1f))
        Text(
            value,
            style = HoeType.s2.merge(HoeType.numeric),
            color = HoeColors.textHeading,
            textAlign = TextAlign.End,
            modifier = Modifier.weight(1f),
        )
    }
}
