package com.dralaren.shaftreaction.shaft

/** 요약/결과 표시의 색상 톤. */
enum class Tone { GOOD, WARN, BAD, NEUTRAL, INFO }
