/*
 * Shared Compose building blocks for screens: headlines, bordered panels with head and foot bars,
 * KPI cards, empty and info states, and two selectors. Panels stack their children in a Column, so
 * PanelHead, body content and PanelFoot are placed in call order inside a HoePanel. Head and foot
 * bars draw their divider with bottomLine or topLine before padding, so the line also runs under
 * the padding. Both selectors hold no state: they highlight the item equal to the passed value and
 * report taps through a callback, leaving the caller to store the choice.
 */
package com.dralaren.shaftreaction.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.dralaren.shaftreaction.theme.HoeColors
import com.dralaren.shaftreaction.theme.HoeDimens
import com.dralaren.shaftreaction.theme.HoePalette
import com.dralaren.shaftreaction.theme.HoeShapes
import com.dralaren.shaftreaction.theme.HoeType

// 빈 간격: Column 에선 세로, Row 에선 가로로 size 만큼.
@Composable
fun Gap(size: Dp) = Spacer(Modifier.size(size))

// 화면 머리글: 제목·설명 왼쪽, 동작 버튼(rightSlot) 오른쪽.
@Composable
fun Headline(title: String, sub: String? = null, rightSlot: @Composable RowScope.() -> Unit = {}) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(HoeDimens.Space4), verticalAlignment = Alignment.CenterVertically) {
        // Weight 1f gives the title column the width left after the right slot is measured, so a
        // long title wraps instead of pushing the buttons off.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(HoeDimens.Space1)) {
            Text(title, color = HoeColors.textHeading, style = HoeType.h1)
            if (sub != null) Text(sub, color = HoeColors.textTertiary, style = HoeType.b2)
        }
        Row(horizontalArrangement = Arrangement.spacedBy(HoeDimens.Space2), verticalAlignment = Alignment.CenterVertically, content = rightSlot)
    }
}

// 흰 패널(테두리·둥근 모서리). 내용은 세로로 쌓는다.
@Composable
fun HoePanel(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    // The caller's modifier comes first, so its size and padding sit outside the shape; clip comes
    // before background and border, so children are cut to the same rounded corners.
    Column(
        modifier
            .clip(HoeShapes.base)
            .background(HoeColors.bgPanel, HoeShapes.base)
            .border(1.dp, HoeColors.borderPanel, HoeShapes.base),
        content = content,
    )
}

// 패널 머리: 제목 + 보조 문구(같은 줄, 글자 밑선 맞춤), 오른쪽 도구.
@Composable
fun PanelHead(title: String, sub: String? = null, rightSlot: (@Composable RowScope.() -> Unit)? = null) {
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = HoeDimens.PanelHeadHeight)
            .bottomLine()
            .padding(horizontal = HoeDimens.PanelPadding, vertical = HoeDimens.Space2),
        horizontalArrangement = Arrangement.spacedBy(HoeDimens.Space4),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Each Text's alignByBaseline overrides the row's Bottom alignment, so title and sub share
        // a text baseline even though their styles differ in size.
        Row(Modifier.weight(1f), horizontalArrangement = Arrangement.spacedBy(HoeDimens.Space2), verticalAlignment = Alignment.Bottom) {
            Text(title, Modifier.alignByBaseline(), color = HoeColors.textHeading, style = HoeType.s1)
            if (sub != null) Text(sub, Modifier.alignByBaseline(), color = HoeColors.textTertiary, style = HoeType.b2)
        }
        // Without a slot nothing is added, and the title row alone fills the width.
        if (rightSlot != null) Row(horizontalArrangement = Arrangement.spacedBy(HoeDimens.Space2), verticalAlignment = Alignment.CenterVertically, content = rightSlot)
    }
}

// 패널 바닥 줄: 위 구분선 + 옅은 면, 내용은 가로로.
@Composable
fun PanelFoot(height: Dp = HoeDimens.PanelFootHeight, content: @Composable RowScope.() -> Unit) {
    // The background is drawn before topLine, so the divider paints over the subtle fill; heightIn
    // lets content taller than height grow the bar.
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = height)
            .background(HoeColors.bgSubtle)
            .topLine()
            .padding(horizontal = HoeDimens.PanelPadding),
        verticalAlignment = Alignment.CenterVertically,
        content = content,
    )
}

// KPI 카드: 제목(+아이콘) 아래 값.
@Composable
fun KpiCard(title: String, modifier: Modifier = Modifier, icon: ImageVector? = null, content: @Composable ColumnScope.() -> Unit) {
    HoePanel(modifier) {
        Column(
            Modifier.padding(horizontal = HoeDimens.KpiPaddingHorizontal, vertical = HoeDimens.KpiPaddingVertical),
            verticalArrangement = Arrangement.spacedBy(HoeDimens.Space2),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The weighted title pushes the optional 20dp icon to the end edge.
                Text(title, Modifier.weight(1f), color = HoeColors.textSecondary, style = HoeType.s2)
                if (icon != null) Icon(icon, null, Modifier.size(20.dp), tint = HoeColors.textTertiary)
            }
            // Caller content shares the padded column, so it sits Space2 below the title row and
            // Space2 apart from each other.
            content()
        }
    }
}

// 빈 상태: 아이콘 원, 제목, 설명, 동작.
@Composable
fun EmptyState(title: String, description: String, modifier: Modifier = Modifier, action: (@Composable () -> Unit)? = null) {
    Column(modifier.padding(HoeDimens.Space6), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(HoeDimens.Space2)) {
        Box(Modifier.size(HoeDimens.EmptyIcon).background(HoeColors.bgEmptyIcon, HoeShapes.full), contentAlignment = Alignment.Center) {
            Icon(HoeIcons.fileText, null, Modifier.size(HoeDimens.EmptyIconGlyph), tint = HoeColors.iconEmpty)
        }
        Text(title, color = HoeColors.textHeading, style = HoeType.s1, textAlign = TextAlign.Center)
        Text(description, color = HoeColors.textTertiary, style = HoeType.b2, textAlign = TextAlign.Center)
        // The extra top padding adds to the column's Space2 spacing, setting the action apart from
        // the text.
        if (action != null) Box(Modifier.padding(top = HoeDimens.Space2)) { action() }
    }
}

// 정보 안내 띠.
@Composable
fun InfoBanner(text: String) {
    Row(
        Modifier
            .fillMaxWidth()
            .background(HoeColors.bgInfoSoft, HoeShapes.base)
            .border(1.dp, HoeColors.borderInfoSoft, HoeShapes.base)
            .padding(horizontal = HoeDimens.Space4, vertical = HoeDimens.Space3),
        horizontalArrangement = Arrangement.spacedBy(HoeDimens.Space2),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.size(HoeDimens.StatusDot).background(HoeColors.statusInfo, HoeShapes.full))
        Text(text, color = HoeColors.textPrimary, style = HoeType.b1)
    }
}

// 밑줄 탭. active 탭은 진한 글자와 브랜드 밑줄, number 가 있으면 앞에 단계 번호.
@Composable
fun <T> UnderlineTabs(tabs: List<T>, active: T, label: (T) -> String, onSelect: (T) -> Unit, number: ((T) -> Int)? = null) {
    // The row's full-width bottom line is drawn behind all tabs; the active tab's indicator is
    // drawn over it at the same bottom edge.
    Row(Modifier.fillMaxWidth().height(HoeDimens.TabHeight).bottomLine(HoeColors.borderDefault)) {
        // Tabs are matched with ==, so an active value absent from tabs highlights none, and equal
        // duplicates are all highlighted.
        tabs.forEach { tab ->
            val on = tab == active
            // Because drawBehind comes before clickable and padding, its size includes the
            // horizontal padding; the indicator is a TabIndicator-tall strip at the bottom.
            Box(
                Modifier
                    .fillMaxHeight()
                    .drawBehind {
                        // 활성 탭 밑줄(탭 전체 너비)
                        if (on) drawRect(HoeColors.brand, Offset(0f, size.height - HoeDimens.TabIndicator.toPx()), Size(size.width, HoeDimens.TabIndicator.toPx()))
                    }
                    .clickable(role = Role.Tab) { onSelect(tab) }
                    .padding(horizontal = HoeDimens.Space4),
                contentAlignment = Alignment.Center,
            ) {
                Row(horizontalArrangement = Arrangement.spacedBy(HoeDimens.Space2), verticalAlignment = Alignment.CenterVertically) {
                    // The step badge is drawn only when number is given; it shows number(tab) in a
                    // 20dp circle, brand-filled when active and gray otherwise.
                    if (number != null) {
                        Box(Modifier.size(20.dp).background(if (on) HoeColors.brand else HoePalette.Gray20, HoeShapes.full), contentAlignment = Alignment.Center) {
                            Text("${number(tab)}", color = if (on) HoeColors.textInverse else HoeColors.textTertiary, style = HoeType.b2Bold)
                        }
                    }
                    Text(label(tab), color = if (on) HoeColors.textHeading else HoeColors.textTertiary, style = HoeType.tab.copy(fontWeight = if (on) FontWeight.Bold else FontWeight.Medium))
                }
            }
        }
    }
}

// 붙은 선택 버튼 묶음(라디오처럼 하나만).
@Composable
fun <T> Segmented(options: List<Pair<T, String>>, value: T, onChange: (T) -> Unit) {
    // clip on the row makes the selected option's fill follow the rounded input shape at both
    // ends.
    Row(Modifier.height(HoeDimens.ButtonSmall).clip(HoeShapes.input).border(1.dp, HoeColors.borderInput, HoeShapes.input)) {
        // Equality picks the selected option; a value matching no option leaves all options plain.
        options.forEachIndexed { i, (option, text) ->
            val on = option == value
            // Every option after the first draws a divider on its start edge; the outer border
            // already covers the first option's edge, so no line is doubled.
            Box(
                Modifier
                    .fillMaxHeight()
                    .background(if (on) HoeColors.selected else Color.Transparent)
                    .then(if (i > 0) Modifier.startLine(HoeColors.borderInput) else Modifier)
                    .clickable(role = Role.RadioButton) { onChange(option) }
                    .padding(horizontal = HoeDimens.Space3),
                contentAlignment = Alignment.Center,
            ) {
                // maxLines = 1 keeps each segment a single line within the fixed ButtonSmall
                // height.
                Text(text, color = if (on) HoeColors.brandText else HoeColors.textSecondary, style = if (on) HoeType.s2 else HoeType.btn2, maxLines = 1)
            }
        }
    }
}
