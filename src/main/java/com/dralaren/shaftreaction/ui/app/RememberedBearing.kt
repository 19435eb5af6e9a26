package com.dralaren.shaftreaction.ui.app

import kotlinx.serialization.Serializable

/** 기억된 베어링 위치(position)와 센서 id(gaugeId)의 쌍. */
@Serializable
data class RememberedBearing(val position: String, val gaugeId: String)
