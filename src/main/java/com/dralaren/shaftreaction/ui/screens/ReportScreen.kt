/*
 * Renders the report screen: a headline with CSV and PDF export buttons, an underline tab bar, and
 * one of four tab bodies chosen by viewModel.reportTab. Every tab reads from the same
 * ShaftViewModel. Summary and History take model.reportSnapshots, filter them to the active test's
 * key, and group them into rounds through roundGroups and roundVerdict. Confirm edits the
 * remeasure decision, the reason and the final opinion, and moves focus according to
 * model.reportFocus. Info lays the test's basic fields out as a grid of INFO_COLUMNS columns. The
 * screen only reads the model and forwards user actions as bound ViewModel method references; it
 * does not change any data itself.
 */
package com.dralaren.shaftreaction.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.dralaren.shaftreaction.shaft.Fmt
import com.dralaren.shaftreaction.shaft.RemeasureDecision
import com.dralaren.shaftreaction.shaft.Tone
import com.dralaren.shaftreaction.shaft.criterionText
import com.dralaren.shaftreaction.shaft.roundGroups
import com.dralaren.shaftreaction.shaft.roundVerdict
import com.dralaren.shaftreaction.shaft.withoutProvisional
import com.dralaren.shaftreaction.theme.HoeColors
import com.dralaren.shaftreaction.theme.HoeType
import com.dralaren.shaftreaction.ui.app.ReportField
import com.dralaren.shaftreaction.ui.app.ReportTab
import com.dralaren.shaftreaction.ui.app.ShaftViewModel
import com.dralaren.shaftreaction.ui.components.ButtonKind
import com.dralaren.shaftreaction.ui.components.Col
import com.dralaren.shaftreaction.ui.components.CellText
import com.dralaren.shaftreaction.ui.components.FocusOnRequest
import com.dralaren.shaftreaction.ui.components.Field
import com.dralaren.shaftreaction.ui.components.Gap
import com.dralaren.shaftreaction.ui.components.Headline
import com.dralaren.shaftreaction.ui.components.HoeButton
import com.dralaren.shaftreaction.ui.components.HoeInput
import com.dralaren.shaftreaction.ui.components.HoePanel
import com.dralaren.shaftreaction.ui.components.HoeSelect
import com.dralaren.shaftreaction.ui.components.KpiCard
import com.dralaren.shaftreaction.ui.components.PanelFoot
import com.dralaren.shaftreaction.ui.components.PanelHead
import com.dralaren.shaftreaction.ui.components.SelectOption
import com.dralaren.shaftreaction.ui.components.StatusDot
import com.dralaren.shaftreaction.ui.components.TableEmptyRow
import com.dralaren.shaftreaction.ui.components.TableHead
import com.dralaren.shaftreaction.ui.components.TableRow
import com.dralaren.shaftreaction.ui.components.UnderlineTabs
import com.dralaren.shaftreaction.ui.components.VerdictText
import com.dralaren.shaftreaction.ui.components.bottomLine
import com.dralaren.shaftreaction.ui.components.startLine
import com.dralaren.shaftreaction.ui.components.topLine

// ── 표의 컬럼 정의 — 모두 상수이므로 한 번만 만들어 재사용한다 ──────────
private val roundCols = listOf(Col(20f), Col(20f, TextAlign.End), Col(20f, TextAlign.End), Col(40f, minWidth = 48.dp))
/**
 * The weights in each column list add up to 100. Each list's length must match the header labels
 * and the cell lambdas passed with it: six for bearingCols, three for reportHistoryCols and five
 * for appliedCols. The last column of bearingCols and appliedCols keeps a 48dp minimum width for
 * the verdict cell.
 */
private val bearingCols = listOf(Col(10f), Col(18f), Col(16f, TextAlign.End), Col(16f, TextAlign.End), Col(20f, TextAlign.End), Col(20f, minWidth = 48.dp))
private val reportHistoryCols = listOf(Col(20f), Col(40f), Col(40f))
private val appliedCols = listOf(Col(14f), Col(30f), Col(22f), Col(16f, TextAlign.End), Col(18f, minWidth = 48.dp))
/**
 * This value sets both the chunk size of the info pairs and the number of spacers used to pad a
 * short last row, so changing it reshapes the whole grid.
 */
private const val INFO_COLUMNS = 3   // 기본정보 KV 표의 열 수

// ─────────────────────────────────────────────────────────────────────────────
// 결과 요약 · 리포트 — 탭별 콘텐츠:
//   Summary(회차별 판정) / Confirm(재측정 여부 포함 결과 확정)
//   / Info(표지·기본정보) / History(회차·저장 시점별 이력).
// ─────────────────────────────────────────────────────────────────────────────
@Composable fun ReportScreen(viewModel: ShaftViewModel) {
    ScreenColumn(viewModel) {
        Headline("결과 요약 · 리포트", "데이터 저장을 누른 시점별 이력을 누적합니다. 파일에는 현재 시험의 모든 저장 시점이 포함됩니다.") {
            // remember keyed on viewModel builds the bound method reference once per ViewModel
            // instance, so recomposition does not hand the button a new callback object.
            HoeButton("전체 CSV", remember(viewModel) { viewModel::exportAllCsv }, height = 48.dp, horizontalPadding = 20.dp)
            HoeButton("PDF 생성", remember(viewModel) { viewModel::openReportPdf }, kind = ButtonKind.STROKE, height = 48.dp, horizontalPadding = 20.dp)
        }
        Gap(12.dp)
        // Selecting a tab writes viewModel.reportTab, and the when below reads that same property
        // to choose the tab body.
        UnderlineTabs(ReportTab.entries, viewModel.reportTab, { it.label }, onSelect = { viewModel.reportTab = it })
        Gap(16.dp)
        // The when covers all four ReportTab entries, so any new entry needs a branch here.
        when (viewModel.reportTab) {
            ReportTab.SUMMARY -> SummaryTab(viewModel)
            ReportTab.CONFIRM -> ConfirmTab(viewModel)
            ReportTab.INFO -> InfoTab(viewModel)
            ReportTab.HISTORY -> HistoryTab(viewModel)
        }
    }
}

// 현재 시험의 저장 기록을 회차별 판정표와 베어링별 반력표로 요약.
@Composable
private fun SummaryTab(model: ShaftViewModel) {
    val test = model.activeTest
    val summary = model.testSummary()
    // Snapshots from other tests are dropped by comparing testKey with the active test's key.
    // HistoryTab applies the same filter.
    val sessions = model.reportSnapshots.filter { it.testKey == test.key }
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // KPI 3장 — 측정 완료·종합 판정·재측정.
        Row(Modifier.fillMaxWidth().height(IntrinsicSize.Min), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
            // Completed count over total rows, for example "3 / 4" when three of four rows are
            // done.
            KpiCard("측정 완료", Modifier.weight(1f).fillMaxHeight()) { Kpi("${summary.completed} / ${summary.rows.size}") }
            KpiCard("전체 종합 판정", Modifier.weight(1f).fillMaxHeight()) { Kpi(summary.overall) }
            KpiCard("재측정", Modifier.weight(1f).fillMaxHeight()) { Kpi("${summary.failed} 위치") }
        }
        // 회차별 종합 판정
        HoePanel(Modifier.fillMaxWidth()) {
            PanelHead("회차별 종합 판정")
            TableHead(roundCols, listOf("회차", "저장 기록", "분석 완료", "판정"))
            // The round table and the bearing table below pass different flag values to
            // roundGroups over the same sessions, so their groupings can differ.
            val rounds = roundGroups(test, sessions, true)
            // When there are no rounds, only the empty message is drawn because the forEach below
            // has nothing to iterate.
            if (rounds.isEmpty()) TableEmptyRow("저장된 측정 회차가 없습니다.")
            rounds.forEach { (round, entries) ->
                val roundSummary = roundVerdict(entries)
                TableRow(roundCols, height = 48.dp, cells = listOf(
                    { CellText(round) },
                    { CellText("${entries.size}건", numeric = true) },
                    { CellText("${roundSummary.completed} / ${roundSummary.bearings}", numeric = true) },
                    { VerdictText(roundSummary.verdict) },
                ))
            }
        }
        // 베어링별 반력 요약 — 전체 회차, 회차마다 베어링당 마지막 저장분
        HoePanel(Modifier.fillMaxWidth()) {
            PanelHead("베어링별 반력 요약 · 전체 회차")
            TableHead(bearingCols, listOf("회차", "베어링", "판정 기준", "최종 반력", "목표 대비 / 허용 범위", "판정"))
            // associateBy keeps the last entry for each bearingName and orders bearings by their
            // first appearance. For example, entries [A₁, B₁, A₂] give rows A₂ then B₁. Each row
            // is a six-string list in header order. When finalApplied is false, reaction and ratio
            // become "—" and the verdict becomes "분석 전". An applied verdict that is empty after
            // withoutProvisional also shows "분석 전".
            val summaries = roundGroups(test, sessions, false).flatMap { (round, entries) ->
                entries.associateBy { it.bearingName }.values.map { session ->
                    session.analysisResult
                        .let { analysis -> listOf(round, session.bearingName, criterionText(session.condition), if (analysis.finalApplied) analysis.reaction else "—", if (analysis.finalApplied) analysis.ratio else "—", if (analysis.finalApplied) analysis.verdict.withoutProvisional().ifEmpty { "분석 전" } else "분석 전") }
                }
            }
            if (summaries.isEmpty()) TableEmptyRow("저장된 회차별 베어링 결과가 없습니다.")
            // The indices 0 to 5 must stay in step with the header labels above: round, bearing,
            // criterion, reaction, ratio, verdict.
            summaries.forEach { row ->
                TableRow(bearingCols, height = 48.dp, cells = listOf(
                    { CellText(row[0]) }, { CellText(row[1]) }, { CellText(row[2], numeric = true) },
                    { CellText(row[3], numeric = true) }, { CellText(row[4], numeric = true) },
                    { VerdictText(row[5]) },
                ))
            }
        }
    }
}

/**
 * merge applies HoeType.numeric's set attributes on top of the KPI style.
 */
@Composable private fun Kpi(text: String) = Text(text, color = HoeColors.textHeading, style = HoeType.kpi.merge(HoeType.numeric))

/**
 * 결과 확정 — 1종합 판정 확인 → 2재측정 여부 → 3최종 의견 → 4결과 저장.
 * 재측정 사유는 재측정 필요를 선택해야만 노출된다.
 */
@Composable
private fun ConfirmTab(model: ShaftViewModel) {
    val s = model.testSummary()
    // 포커스 이동 대상 — 포커스 요청이 재측정 사유면 사유 입력, 아니면 최종 의견.
    val reasonFocus = remember { FocusRequester() }
    val opinionFocus = remember { FocusRequester() }
    FocusOnRequest(if (model.reportFocus?.field == ReportField.REASON) reasonFocus else opinionFocus, model.reportFocus)
    HoePanel(Modifier.fillMaxWidth()) {
        PanelHead("결과 확정", sub = "종합 판정 확인 → 재측정 여부 → 최종 의견 → 결과 저장")
        Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.Top) {
            // 1 · 종합 판정 확인 — 읽기 영역
            Column(Modifier.fillMaxWidth().bottomLine().padding(bottom = 20.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text("1 · 종합 판정", color = HoeColors.textPrimary, style = HoeType.s2)
                Text(s.overall, color = HoeColors.textHeading, style = HoeType.kpi)
                // Reads, for example, "3 / 4 베어링 분석 결과 저장 · 허용범위 외 1 위치".
                Text("${s.completed} / ${s.rows.size} 베어링 분석 결과 저장 · 허용범위 외 ${s.failed} 위치", color = HoeColors.textTertiary, style = HoeType.b2)
            }
            // 2 · 재측정 여부 + (재측정 필요 시에만) 사유 — 한 줄
            Row(Modifier.fillMaxWidth().padding(top = 16.dp), horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.Top) {
                Field("2 · 재측정 여부", Modifier.width(200.dp)) {
                    // The options come from every RemeasureDecision entry labelled with its label,
                    // and a selection goes to model.changeRemeasure.
                    HoeSelect(model.remeasureDecision, RemeasureDecision.entries.map { SelectOption(it, it.label) }, remember(model) { model::changeRemeasure }, Modifier.fillMaxWidth())
                }
                // The reason input, and with it reasonFocus's target, is composed only while the
                // decision is REQUIRED. Otherwise the row holds just the 200dp select.
                if (model.remeasureDecision == RemeasureDecision.REQUIRED) {
                    Field("재측정 사유", Modifier.weight(1f)) {
                        HoeInput(model.remeasureReason, remember(model) { model::onRemeasureReason }, Modifier.fillMaxWidth(), placeholder = "대상 베어링과 재측정 사유 입력", focusRequester = reasonFocus)
                    }
                }
            }
            // 3 · 최종 의견
            Column(Modifier.fillMaxWidth().padding(top = 20.dp).topLine().padding(top = 20.dp), verticalArrangement = Arrangement.Top) {
                Field("3 · 최종 의견") { HoeInput(model.finalOpinion, remember(model) { model::onFinalOpinion }, Modifier.fillMaxWidth(), minHeight = 96.dp, singleLine = false, placeholder = "최종의견을 입력해주세요.", focusRequester = opinionFocus) }
            }
        }
        // 4 · 결과 저장 — 패널 풋. 좌측은 저장 상태.
        val status = model.reportStatus()
        PanelFoot(height = 72.dp) {
            Row(Modifier.weight(1f).padding(vertical = 12.dp), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                StatusDot(status.tone)
                // NEUTRAL text uses Medium weight and any other tone uses Bold. For colour, GOOD
                // uses heading, BAD uses the error colour, and every other tone uses secondary.
                Text(status.text, style = HoeType.b1.copy(fontWeight = if (status.tone == Tone.NEUTRAL) FontWeight.Medium else FontWeight.Bold), color = when (status.tone) { Tone.GOOD -> HoeColors.textHeading; Tone.BAD -> HoeColors.statusError; else -> HoeColors.textSecondary })
            }
            // The label depends only on finalButtonDone. The same saveFinalResult action is bound in
            // both states.
            HoeButton(if (model.finalButtonDone) "결과 저장 완료" else "4 · 결과 저장", remember(model) { model::saveFinalResult }, kind = ButtonKind.FILL, height = 48.dp)
        }
    }
}

@Composable
private fun InfoTab(model: ShaftViewModel) {
    val test = model.activeTest
    // An empty worker name is shown as "—". The bearing count comes from model.bearings, not from
    // test.
    val info = listOf(
        "Test ID" to test.id,
        "프로젝트 / 호선" to test.project,
        "현재 측정 회차" to test.round,
        "시험 수행일시" to Fmt.dateTime(test.startedAt),
        "작업자" to test.worker.ifEmpty { "—" },
        "베어링 수" to "${model.bearings.size}개")
    // 기본정보를 KV 그리드로 — 3열 고정, 행 사이 수평선, 셀 사이 수직선.
    val rows = info.chunked(INFO_COLUMNS)
    HoePanel(Modifier.fillMaxWidth()) {
        PanelHead("표지·기본정보")
        // Only rows before the last get a bottom divider, so the grid has no line under its final
        // row.
        rows.forEachIndexed { rowIndex, row ->
            var rowModifier = Modifier.fillMaxWidth().height(IntrinsicSize.Min)
            if (rowIndex < rows.lastIndex) rowModifier = rowModifier.bottomLine()
            Row(rowModifier, verticalAlignment = Alignment.Top) {
                row.forEachIndexed { i, (key, value) ->
                    var cellModifier = Modifier.weight(1f).fillMaxHeight()
                    // Only cells after the first get a start line, so dividers appear between
                    // cells and never on the left edge.
                    if (i > 0) cellModifier = cellModifier.startLine()
                    Column(cellModifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Text(key, color = HoeColors.textTertiary, style = HoeType.b1)
                        Text(value, color = HoeColors.textHeading, style = HoeType.s1.merge(HoeType.numeric))
                    }
                }
                // With four pairs, for example, the last row has one cell and two weighted
                // spacers, so that cell stays one third wide.
                repeat(INFO_COLUMNS - row.size) { Spacer(Modifier.weight(1f)) }   // 마지막 행 빈 칸
            }
        }
    }
}

// 좌는 회차별 시험 이력, 우는 저장 시점별 분석 결과.
@Composable
private fun HistoryTab(model: ShaftViewModel) {
    val test = model.activeTest
    // The snapshot filter matches SummaryTab's, so both tabs show the same set of sessions.
    val sessions = model.reportSnapshots.filter { it.testKey == test.key }
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
        HoePanel(Modifier.weight(1f)) {
            PanelHead("회차별 시험 이력")
            TableHead(reportHistoryCols, listOf("회차", "Test ID", "결과"))
            roundGroups(test, sessions, true).forEach { (round, entries) ->
                TableRow(reportHistoryCols, height = 48.dp, cells = listOf({ CellText(round) }, { CellText(test.id) }, { CellText("${roundVerdict(entries).verdict} · 저장 ${entries.size}건") }))
            }
        }
        HoePanel(Modifier.weight(1f)) {
            PanelHead("저장 시점별 데이터 · 전체 회차")
            TableHead(appliedCols, listOf("회차", "저장 시각", "베어링", "반력", "판정"))
            if (sessions.isEmpty()) TableEmptyRow("저장된 베어링별 분석 결과가 없습니다.")
            // Every snapshot gets its own row, in reportSnapshots order, without the per-bearing
            // reduction used in the summary table.
            sessions.forEach { session ->
                val analysis = session.analysisResult
                TableRow(appliedCols, height = 48.dp, cells = listOf(
                    { CellText(session.round.ifEmpty { test.round }) },
                    { CellText(session.endedAt, numeric = true, color = HoeColors.textSecondary) },
                    { CellText(session.bearingName) },
                    { CellText(if (analysis.finalApplied) analysis.reaction else "분석 중", numeric = true) },
                    { VerdictText(if (analysis.finalApplied) analysis.verdict else "수신값 저장") },
                ))
            }
        }
    }
}
