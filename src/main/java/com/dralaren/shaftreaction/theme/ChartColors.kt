package com.dralaren.shaftreaction.theme

import androidx.compose.ui.graphics.Color

/**
그래프 전용 색상: HOE 팔레트 + 추가 색.
**/
object ChartColors {
    /** 잠금(들어올리기) 누적 바 = 파랑 */
    val lift: Color = HoePalette.BlueDark
    /** 해제(내리기) 누적 바 = 보라 */
    val lower: Color = Color(0xFF8A4FD6)
    /** 잠금 누적 꺾은선 = 남색 */
    val lineL: Color = Color(0xFF064A9E)
    /** 해제 누적 꺾은선 = 진한 보라 */
    val lineD: Color = Color(0xFF5A2A9C)
    /** 밴드 위 Mean 표시선 */
    val mean: Color = HoePalette.Gray80
    /** 현재(Live) 구간 = 진한 파랑 */
    val live: Color = HoePalette.BlueDark

    /** 그래프 그리드/축 */
    val grid: Color = HoePalette.Gray10
    val axis: Color = HoePalette.Gray40
    val axisLabel: Color = HoePalette.Gray60

    /** 밴드 임계선/핸들 */
    val rangeLine: Color = HoePalette.Gray60
    val rangeHandle: Color = HoePalette.Gray70

    /** 처짐곡선: 배출구(파랑) / 만곡(보라) / 한계치(회색) / 설정값(진회색) */
    val sagExhaust: Color = lift
    /**
     * SagExhaust and SagMan alias Lift and Lower, so recoloring the bars also recolors the sag
     * curves.
     */
    val sagMan: Color = lower
    val sagLimit: Color = HoePalette.Gray40
    val sagNominal: Color = HoePalette.Gray70

    /** 보고서 PDF 전용 */
    val pdfLift: Color = Color(0xFFB75E3F)
    /**
     * The PDF colors are separate constants, so changing Lift or Lower never changes the report.
     */
    val pdfLower: Color = Color(0xFFBC8B36)
}
