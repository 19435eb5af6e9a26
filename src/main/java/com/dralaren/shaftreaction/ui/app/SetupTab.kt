package com.dralaren.shaftreaction.ui.app

/** 장치설정 sub-tabs.
 *  Order: 기본 정보·베어링 구성 → 장치 연결·게이지 지정. */
enum class SetupTab(val number: Int, val label: String) {
    /**
     * Keep number matching declaration order; it is the 1-based step shown.
     */
    CONDITIONS(1, "기본 정보·베어링 구성"),
    DEVICES(2, "장치 연결·게이지 지정"),
}
