package com.dralaren.shaftreaction.shaft

import kotlinx.serialization.Serializable

/**
 * 압력 표시 단위. 값은 bar 기준으로 받아 이 단위로 변환한다.
 */
@Serializable
enum class PressureUnit(val label: String, val optionLabel: String) {
    /**
     * BAR passes values through unchanged in both directions; only KGF scales.
     */
    BAR("bar", "bar"),
    // 환산 계수: 1 kgf/cm² = 0.980665 bar.
    KGF("kgf/cm\u00B2", "kgf/cm\u00B2");

    /** bar 값을 이 단위로 변환 (표시용). */
    fun fromBar(bar: Double): Double = if (this == KGF) bar / BAR_PER_KGFCM2 else bar

    /** 이 단위 값을 bar로 변환 (저장용). */
    fun toBar(value: Double): Double = if (this == KGF) value * BAR_PER_KGFCM2 else value

    /** bar 값을 천단위 구분자 포함 숫자 문자열로 (소수 자릿수는 호출부 지정). */
    fun number(bar: Double, digits: Int = 2): String = Fmt.grouped(fromBar(bar), digits)

    /** bar 값을 "숫자 단위" 한 줄로 (예: "123.45 bar", "2.80 kgf/cm²"). */
    fun text(bar: Double, digits: Int = 2): String = "${number(bar, digits)} $label"

    companion object {
        /**
         * Example: 2.80 kgf/cm² × 0.980665 = 2.745862 bar. Dividing that by the same factor gives
         * 2.80 back.
         */
        const val BAR_PER_KGFCM2 = 0.980665
    }
}
