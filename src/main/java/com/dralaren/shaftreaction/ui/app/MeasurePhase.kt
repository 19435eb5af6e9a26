/*
 * Names the measurement phases: lifting, lowering and ended.
 */
package com.dralaren.shaftreaction.ui.app

enum class MeasurePhase { LIFTING, LOWERING, ENDED }
