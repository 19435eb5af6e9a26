package com.dralaren.shaftreaction.theme

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
치수: 너비/높이·패딩·터치 영역. 임의 dp 금지 — 여기 상수만 쓴다.
**/
object HoeDimens {
    /** 베이스 앱 폭 (고정) */
    val AppWidth: Dp = 1408.dp
    /** 베이스 앱 높이 (반응형 X) */
    val AppHeight: Dp = 808.dp

    // === 스페이싱 ===
    val Space1: Dp = 4.dp
    val Space2: Dp = 8.dp
    val Space3: Dp = 12.dp
    val Space4: Dp = 16.dp
    val Space6: Dp = 24.dp
    val Space8: Dp = 32.dp

    // === 레이아웃 — 이름이 곧 의미: AppBar/Rail/Content/Panel/Kpi/Table/Toast/Tab ===
    val AppBarHeight: Dp = 56.dp
    val AppBarPaddingStart: Dp = 24.dp
    /**
     * 72 = RailItemWidth 64 + 8 of margin, so the two must change together.
     */
    val RailWidth: Dp = 72.dp            // 내부 64 + 여백
    val RailItemWidth: Dp = 64.dp
    val RailItemHeight: Dp = 60.dp
    val RailIcon: Dp = 22.dp
    val ContentPaddingHorizontal: Dp = 24.dp
    val ContentPaddingVertical: Dp = 16.dp
    val SectionGap: Dp = 12.dp
    val PanelHeadHeight: Dp = 56.dp
    /**
     * The compact head is 52, the same as TabHeight; the full head is 56, matching AppBarHeight.
     */
    val PanelHeadCompact: Dp = 52.dp     // KPI나 컴팩트 머리글 전용
    val PanelPadding: Dp = 20.dp
    val PanelFootHeight: Dp = 48.dp
    val KpiPaddingHorizontal: Dp = 20.dp
    val KpiPaddingVertical: Dp = 16.dp
    val TableHeadHeight: Dp = 40.dp
    val TableRowHeight: Dp = 46.dp
    /** 입력칸 있는 테이블 행 */
    val TableRowInputHeight: Dp = 56.dp
    val TablePaddingStart: Dp = 20.dp
    /** 탭 높이 */
    val TabHeight: Dp = 52.dp
    val TabIndicator: Dp = 2.dp

    // === 컴포넌트 치수 ===
    /** 터치 최소 */
    val TouchMin: Dp = 44.dp
    val ButtonBig: Dp = 48.dp
    /**
     * Button and InputHeight equal TouchMin (44); ButtonInTable (36) and ButtonSmall (32) sit
     * below it.
     */
    val Button: Dp = 44.dp
    val ButtonInTable: Dp = 36.dp
    val ButtonSmall: Dp = 32.dp
    val InputHeight: Dp = 44.dp
    val StatusDot: Dp = 8.dp
    val StatusDotGap: Dp = 6.dp
    val ToastWidth: Dp = 480.dp
    val ToastBottom: Dp = 24.dp
    val ToastGap: Dp = 8.dp
    /**
     * The 28 glyph inside the 64 icon leaves 18 on each side.
     */
    val EmptyIcon: Dp = 64.dp
    val EmptyIconGlyph: Dp = 28.dp
    /** 떠 있는 요소 그림자 높이 */
    val FloatElevation: Dp = 4.dp
    /**
     * RadiusInput and RadiusBase feed HoeShapes.Input and HoeShapes.Base.
     */
    val RadiusInput: Dp = 4.dp
    val RadiusBase: Dp = 6.dp
}
