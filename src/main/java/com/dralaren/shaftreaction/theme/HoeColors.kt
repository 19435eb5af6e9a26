package com.dralaren.shaftreaction.theme

import androidx.compose.ui.graphics.Color

/**
팔레트 위의 의미 색. COMPONENT 토큰은 의미 이름(용도)로 매핑한다.
"왜 이 회색? → '보더 디폴트'라서 HoeColors.BorderDefault."
**/
object HoeColors {
    // === 브랜드 액션 ===
    val Brand: Color = HoePalette.Main50
    /**
     * Hover is lighter (Main30) and pressed darker (Main60) than Brand's Main50; keep that order
     * if the palette shifts.
     */
    val BrandHover: Color = HoePalette.Main30
    val BrandPressed: Color = HoePalette.Main60
    /** 브랜드 텍스트(차분한 강조) */
    val BrandText: Color = HoePalette.Main70
    /** 브랜드 연한 선택·활성 배경 */
    val Selected: Color = HoePalette.Main5
    /** 보조 채움 */
    val SubFill: Color = HoePalette.Gray70

    // === 배경 ===
    /** 기본 페이지(면) = Gray5 */
    val BgPage: Color = HoePalette.Gray5
    /** 패널/레일/카드 = 흰색 */
    val BgPanel: Color = HoePalette.Gray0
    /** 은은한 섹션/행 면 */
    val BgSubtle: Color = HoePalette.Gray5
    /** 테이블 머리 면 */
    val BgTableHead: Color = HoePalette.Gray20
    /** 눌림 */
    val BgPressed: Color = HoePalette.Gray10

    // === 소프트 배경(오류·정보) ===
    val BgErrorSoft: Color = Color(0xFFFDECEB)
    /**
     * The soft error and info pairs use raw colors, not palette steps; each border is darker than
     * its background.
     */
    val BorderErrorSoft: Color = Color(0xFFF6C9C6)
    val BgInfoSoft: Color = Color(0xFFEDF4FE)
    val BorderInfoSoft: Color = Color(0xFFC5DCFB)

    // === 옅은 경고 안내 박스 ===
    val BgWarningSoft: Color = Color(0xFFFDF8EA)
    val BorderWarningSoft: Color = Color(0xFFECD9A8)

    // === 빈 상태 ===
    val BgEmptyIcon: Color = Color(0xFFF3F2F0)
    /**
     * IconEmpty and BorderHover repeat the same raw gray outside HoePalette; change both together.
     */
    val IconEmpty: Color = Color(0xFF919191)

    // === 텍스트 ===
    val TextHeading: Color = HoePalette.Gray90
    /**
     * Text roles step from Gray90 for headings down to Gray40 for placeholders, darker meaning
     * more emphasis.
     */
    val TextPrimary: Color = HoePalette.Gray80
    val TextSecondary: Color = HoePalette.Gray70
    val TextTertiary: Color = HoePalette.Gray60
    val TextDisabled: Color = HoePalette.Gray50
    val TextPlaceholder: Color = HoePalette.Gray40
    /** 진한색 면 위 글자 */
    val TextInverse: Color = HoePalette.Gray0

    // === 보더 ===
    val BorderPanel: Color = HoePalette.Gray10
    /**
     * BorderPanel uses Gray10, like BgPressed and ChartColors.Grid, so changing Gray10 shifts all
     * three.
     */
    val BorderDefault: Color = HoePalette.Gray20
    val BorderInput: Color = HoePalette.Gray40
    val BorderHover: Color = Color(0xFF919191)
    val BorderStrong: Color = HoePalette.Gray80
    /** 포커스 링 */
    val BorderFocus: Color = HoePalette.Main50
    val BorderDisabled: Color = HoePalette.Gray30

    // === 상태 ===
    val StatusDone: Color = HoePalette.GreenDark      // 완료
    /**
     * StatusInfo shares BlueDark with the chart Lift and Live colors.
     */
    val StatusInfo: Color = HoePalette.BlueDark       // 진행·정보
    val StatusWarning: Color = HoePalette.AmberWarning// 경고
    val StatusError: Color = HoePalette.RedDark       // 오류
    val StatusNeutral: Color = HoePalette.Gray60      // 중립·대기

    // === 화면 오버레이 ===
    /** 풀 화면 dim */
    val Dim: Color = Color(0x99000000)      // 검정 60%
    /** 다이얼로그 dim(덜 어둡게) */
    val DialogDim: Color = Color(0x73000000)// 45%
    /** 떠 있는 요소 그림자 */
    val ShadowFloat: Color = Color(0x40363B40)
}
