package com.dralaren.shaftreaction.theme

import androidx.compose.ui.graphics.Color

/**
팔레트 위의 의미 색. COMPONENT 토큰은 의미 이름(용도)로 매핑한다.
"왜 이 회색? → '보더 디폴트'라서 HoeColors.borderDefault."
**/
object HoeColors {
    // === 브랜드 액션 ===
    val brand: Color = HoePalette.Main50
    /**
     * Hover is lighter (Main30) and pressed darker (Main60) than Brand's Main50; keep that order
     * if the palette shifts.
     */
    val brandHover: Color = HoePalette.Main30
    val brandPressed: Color = HoePalette.Main60
    /** 브랜드 텍스트(차분한 강조) */
    val brandText: Color = HoePalette.Main70
    /** 브랜드 연한 선택·활성 배경 */
    val selected: Color = HoePalette.Main5
    /** 보조 채움 */
    val subFill: Color = HoePalette.Gray70

    // === 배경 ===
    /** 기본 페이지(면) = Gray5 */
    val bgPage: Color = HoePalette.Gray5
    /** 패널/레일/카드 = 흰색 */
    val bgPanel: Color = HoePalette.Gray0
    /** 은은한 섹션/행 면 */
    val bgSubtle: Color = HoePalette.Gray5
    /** 테이블 머리 면 */
    val bgTableHead: Color = HoePalette.Gray20
    /** 눌림 */
    val bgPressed: Color = HoePalette.Gray10

    // === 소프트 배경(오류·정보) ===
    val bgErrorSoft: Color = Color(0xFFFDECEB)
    /**
     * The soft error and info pairs use raw colors, not palette steps; each border is darker than
     * its background.
     */
    val borderErrorSoft: Color = Color(0xFFF6C9C6)
    val bgInfoSoft: Color = Color(0xFFEDF4FE)
    val borderInfoSoft: Color = Color(0xFFC5DCFB)

    // === 옅은 경고 안내 박스 ===
    val bgWarningSoft: Color = Color(0xFFFDF8EA)
    val borderWarningSoft: Color = Color(0xFFECD9A8)

    // === 빈 상태 ===
    val bgEmptyIcon: Color = Color(0xFFF3F2F0)
    /**
     * IconEmpty and BorderHover repeat the same raw gray outside HoePalette; change both together.
     */
    val iconEmpty: Color = Color(0xFF919191)

    // === 텍스트 ===
    val textHeading: Color = HoePalette.Gray90
    /**
     * Text roles step from Gray90 for headings down to Gray40 for placeholders, darker meaning
     * more emphasis.
     */
    val textPrimary: Color = HoePalette.Gray80
    val textSecondary: Color = HoePalette.Gray70
    val textTertiary: Color = HoePalette.Gray60
    val textDisabled: Color = HoePalette.Gray50
    val textPlaceholder: Color = HoePalette.Gray40
    /** 진한색 면 위 글자 */
    val textInverse: Color = HoePalette.Gray0

    // === 보더 ===
    val borderPanel: Color = HoePalette.Gray10
    /**
     * BorderPanel uses Gray10, like BgPressed and ChartColors.Grid, so changing Gray10 shifts all
     * three.
     */
    val borderDefault: Color = HoePalette.Gray20
    val borderInput: Color = HoePalette.Gray40
    val borderHover: Color = Color(0xFF919191)
    val borderStrong: Color = HoePalette.Gray80
    /** 포커스 링 */
    val borderFocus: Color = HoePalette.Main50
    val borderDisabled: Color = HoePalette.Gray30

    // === 상태 ===
    val statusDone: Color = HoePalette.GreenDark      // 완료
    /**
     * StatusInfo shares BlueDark with the chart Lift and Live colors.
     */
    val statusInfo: Color = HoePalette.BlueDark       // 진행·정보
    val statusWarning: Color = HoePalette.AmberWarning// 경고
    val statusError: Color = HoePalette.RedDark       // 오류
    val statusNeutral: Color = HoePalette.Gray60      // 중립·대기

    // === 화면 오버레이 ===
    /** 풀 화면 dim */
    val dim: Color = Color(0x99000000)      // 검정 60%
    /** 다이얼로그 dim(덜 어둡게) */
    val dialogDim: Color = Color(0x73000000)// 45%
    /** 떠 있는 요소 그림자 */
    val shadowFloat: Color = Color(0x40363B40)
}
