package com.dralaren.shaftreaction.ui.app

import kotlinx.serialization.Serializable

/**
 * 램타입 드롭다운 항목. area 는 면적 문자열이다.
 * CUSTOM 은 사용자가 면적을 직접 입력하는 "직접 입력" 항목이므로 area 를 null 로 둔다.
 */
@Serializable
enum class RamType(val label: String, val area: String?) {
    /**
     * Areas are kept as strings with fixed decimals, e.g. "153.90".
     */
    RAM50("50톤 RAM", "70.85"),
    RAM150("150톤 RAM", "153.90"),
    CUSTOM("직접 입력", null),
}
