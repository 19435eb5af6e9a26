/*
 * Four constants, each holding a fixed Korean label string; ordinal follows declaration order.
 */
package com.dralaren.shaftreaction.ui.app

enum class ReportTab(val label: String) {
    SUMMARY("종합 판정"),
    CONFIRM("결과 확정"),
    INFO("기본 정보"),
    HISTORY("회차·적용 데이터"),
}
