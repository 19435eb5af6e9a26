/*
 * Builds the work home screen from ShaftViewModel state: a headline with a button that starts a
 * new test, a row of three equal-height KPI cards, and a panel that lists saved bearing
 * measurement sessions. The counter, progress bar and status line in the progress card all read
 * one testSummary() value taken per composition. Tapping a history row passes that session's id to
 * setViewingSessionId. With no sessions, an empty state offers a jump to bearing selection
 * instead. ScreenColumn is a separate scrollable wrapper that returns to the top whenever the view
 * model's scrollResetSignal changes.
 */
package com.dralaren.shaftreaction.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.dralaren.shaftreaction.shaft.Tone
import com.dralaren.shaftreaction.theme.HoeColors
import com.dralaren.shaftreaction.theme.HoePalette
import com.dralaren.shaftreaction.theme.HoeType
import com.dralaren.shaftreaction.ui.app.Screen
import com.dralaren.shaftreaction.ui.app.ShaftViewModel
import com.dralaren.shaftreaction.ui.app.ToneText
import com.dralaren.shaftreaction.ui.components.ButtonKind
import com.dralaren.shaftreaction.ui.components.Col
import com.dralaren.shaftreaction.ui.components.EmptyState
import com.dralaren.shaftreaction.ui.components.Gap
import com.dralaren.shaftreaction.ui.components.HoeButton
import com.dralaren.shaftreaction.ui.components.HoeIcons
import com.dralaren.shaftreaction.ui.components.HoePanel
import com.dralaren.shaftreaction.ui.components.Headline
import com.dralaren.shaftreaction.ui.components.KpiCard
import com.dralaren.shaftreaction.ui.components.PanelFoot
import com.dralaren.shaftreaction.ui.components.PanelHead
import com.dralaren.shaftreaction.ui.components.StatusDot
import com.dralaren.shaftreaction.ui.components.TableHead

/** 스크롤 가능한 화면 컬럼. scrollResetSignal이 바뀌면 맨 위로 스크롤. */
@Composable
fun ScreenColumn(
    viewModel: ShaftViewModel,
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Remembered so the scroll position survives recomposition and only resets through the effect
    // below.
    val scroll = rememberScrollState()
    // Keyed on the signal, so the effect restarts and scrolls to the top each time the value
    // changes. It also runs once on first composition, when the position is already 0.
    LaunchedEffect(viewModel.scrollResetSignal) { scroll.scrollTo(0) }
    // Padding comes after verticalScroll, so it sits inside the scrolled content and moves with
    // it.
    Column(
        modifier
            .fillMaxSize()
            .verticalScroll(scroll)
            .padding(horizontal = 24.dp, vertical = 16.dp),
    ) {
        content()
    }
}

@Composable
fun OverviewScreen(viewModel: ShaftViewModel) {
    // Read once here so the count, bar fraction and overall text all come from the same summary.
    val summary = viewModel.testSummary()
    // reversed() makes a new list with the last stored session first, to match the footer's
    // latest-first label.
    val sessions = viewModel.sessions.reversed()

    // Unlike ScreenColumn, this column does not scroll. The history panel takes the leftover
    // height and scrolls on its own through its LazyColumn.
    Column(
        Modifier
            .fillMaxSize()
            .padding(horizontal = 24.dp, vertical = 16.dp),
    ) {
        Headline(title = "작업 홈", sub = "장치 설정 → 베어링별 유압잭·판정 조건 → 순차 측정") {
            HoeButton("새 시험 시작", viewModel::requestNewTest, kind = ButtonKind.FILL, height = 48.dp)
        }
        Gap(12.dp)

        // IntrinsicSize.Min plus fillMaxHeight on each card makes all three cards as tall as the
        // tallest one.
        Row(
            Modifier
                .fillMaxWidth()
                .height(IntrinsicSize.Min),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // weight(1f) on each card splits the row width into three equal shares.
            KpiCard("진행 중 프로젝트", Modifier.weight(1f).fillMaxHeight(), HoeIcons.fileText) {
                Text(viewModel.activeTest.project, color = HoeColors.textHeading, style = HoeType.kpi)
            }

            KpiCard("측정 진행", Modifier.weight(1f).fillMaxHeight(), HoeIcons.target) {
                Row(verticalAlignment = Alignment.Bottom) {
                    // alignByBaseline lines up the large count with the smaller unit label on
                    // their text baselines.
                    Text(
                        "${summary.completed} / ${summary.rows.size}",
                        style = HoeType.kpi.merge(HoeType.numeric),
                        color = HoeColors.textHeading,
                        modifier = Modifier.alignByBaseline(),
                    )
                    Text(
                        "베어링",
                        style = HoeType.b1,
                        color = HoeColors.textSecondary,
                        modifier = Modifier.padding(start = 4.dp).alignByBaseline(),
                    )
                }
                // 진행 progress bar
                Box(
                    Modifier
                        .fillMaxWidth()
                        .height(6.dp)
                        .clip(RoundedCornerShape(50))
                        .background(HoePalette.Gray10),
                ) {
                    // The guard avoids dividing by zero when there are no rows. For example, 3 of
                    // 4 completed gives 0.75, so the bar fills 75% of the track.
                    val frac = if (summary.rows.isEmpty()) 0f else summary.completed.toFloat() / summary.rows.size
                    Box(
                        Modifier
                            .fillMaxWidth(frac)
                            .fillMaxHeight()
                            .clip(RoundedCornerShape(50))
                            .background(HoeColors.brand),
                    )
                }
                // 모두 완료되었거나 활성 베어링 위치가 없으면 전체 판정을 표시
                val position = if (summary.rows.isNotEmpty() && summary.completed == summary.rows.size) summary.overall
                else viewModel.activeBearing?.position ?: summary.overall
                // For example, at 4 of 4 completed this shows summary.overall. At 2 of 4 it shows
                // the active bearing's position, falling back to overall when there is no active
                // bearing or no position.
                Text(position, style = HoeType.b2, color = HoeColors.textTertiary)
            }

            KpiCard("장치 상태", Modifier.weight(1f).fillMaxHeight(), HoeIcons.gauge) {
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    DeviceLine("압력계", viewModel.homePressureState())
                    DeviceLine("디지털 게이지", viewModel.homeGaugeState())
                }
            }
        }

        Gap(12.dp)

        // weight(1f) gives the panel whatever height the headline and KPI row leave free.
        HoePanel(modifier = Modifier
            .fillMaxWidth()
            .weight(1f)) {
            PanelHead(
                "최근 베어링 측정 기록",
                sub = "(${sessions.size}건)",
            )
            TableHead(
                historyCols,
                listOf("Test ID", "베어링", "회차", "수신 수", "분석 상태", "저장 시각", ""),
            )
            // Weighted so the panel head and foot keep their own height and the list or empty
            // state fills the space between them.
            Box(
                Modifier
                    .weight(1f)
                    .fillMaxWidth(),
            ) {
                if (sessions.isEmpty()) {
                    EmptyState(
                        "저장된 측정 기록이 없습니다",
                        "베어링을 측정하고 데이터를 저장하면 여기에 최신순으로 표시됩니다.",
                        Modifier.align(Alignment.Center),
                    ) {
                        HoeButton(
                            "베어링 선택으로 이동",
                            onClick = { viewModel.navigate(Screen.BEARING_SELECT) },
                            kind = ButtonKind.STROKE,
                            height = 32.dp,
                            horizontalPadding = 12.dp,
                        )
                    }
                } else {
                    LazyColumn(Modifier.fillMaxSize()) {
                        // Keys must be unique per session. Compose rejects duplicate keys in a
                        // LazyColumn, and stable keys keep row state attached to the right session
                        // when new saves shift the order.
                        items(sessions.size, key = { sessions[it].id }) { i ->
                            OverviewItemContent(sessions, viewModel)(this, i)
                        }
                    }
                }
            }
            PanelFoot(height = 40.dp) {
                Text("최신순", style = HoeType.b2, color = HoeColors.textTertiary)
            }
        }
    }
}

/**
 * Puts the label on the left and the status dot and text on the right. The text turns the error
 * color only when the tone is BAD.
 */
@Composable
private fun DeviceLine(label: String, state: ToneText) {
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 28.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            label, style = HoeType.b1, color = HoeColors.textTertiary, maxLines = 1,
            modifier = Modifier.padding(end = 12.dp),
        )
        // Taking the remaining width lets Alignment.End push the dot and text to the right edge.
        // Long values are cut with an ellipsis on one line.
        Row(
            Modifier.weight(1f),
            horizontalArrangement = Arrangement.spacedBy(6.dp, Alignment.End),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            StatusDot(state.tone)
            Text(
                state.text, style = HoeType.s1.merge(HoeType.numeric),
                color = if (state.tone == Tone.BAD) HoeColors.statusError else HoeColors.textHeading,
                overflow = TextOverflow.Ellipsis, maxLines = 1,
            )
        }
    }
}

/**
 * The seven entries pair in order with the seven header labels in OverviewScreen's TableHead call,
 * so both lists must stay the same length. The first values add up to 100.
 */
internal val historyCols = listOf(
    Col(25f), Col(19f), Col(9f), Col(10f, TextAlign.End),
    Col(15f), Col(16f), Col(6f, TextAlign.End, 0.dp, 12.dp),
)
