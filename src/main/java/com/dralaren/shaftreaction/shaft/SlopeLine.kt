package com.dralaren.shaftreaction.shaft

import kotlinx.serialization.Serializable

/** 기울기 시각화용 직선: 시작점과 끝점(PlotPoint). */
@Serializable
data class SlopeLine(
    val start: PlotPoint,
    val end: PlotPoint
)
