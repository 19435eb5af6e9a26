/*
 * Each icon is computed on every access by a when over the entry rather than stored. Adding a
 * screen therefore needs both a new entry with its labels and a new branch in the getter.
 */
package com.dralaren.shaftreaction.ui.app

import androidx.compose.ui.graphics.vector.ImageVector

import com.dralaren.shaftreaction.ui.components.HoeIcons

/** App screens with their short and full labels and their icons. */
enum class Screen(val shortLabel: String, val fullLabel: String) {
    OVERVIEW("작업 홈", "작업 홈"),
    SETUP("장치 설정", "장치 설정"),
    BEARING_SELECT("베어링", "베어링 선택"),
    MEASURE("측정·분석", "측정·분석"),
    DATA("데이터", "데이터·이력"),
    REPORT("리포트", "결과·리포트"),
    /**
     * Unlike the other entries, the full label here is English while the short label stays Korean.
     */
    CRANKSHAFT("크랭크축", "Crankshaft Deflection"),
    SAG("SAG", "SAG"),
    ;

    val icon: ImageVector
        get() = when (this) {
            OVERVIEW -> HoeIcons.house
            SETUP -> HoeIcons.settings
            BEARING_SELECT -> HoeIcons.target
            MEASURE -> HoeIcons.activity
            DATA -> HoeIcons.history
            REPORT -> HoeIcons.clipboardCheck
            CRANKSHAFT -> HoeIcons.ruler
            SAG -> HoeIcons.chartSpline
        }
}
