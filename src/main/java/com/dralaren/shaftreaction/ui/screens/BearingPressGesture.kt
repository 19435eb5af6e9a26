package com.dralaren.shaftreaction.ui.screens

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.runtime.MutableState

// Keeps the bearing marked as pressed until the touch is released or cancelled.
private suspend fun awaitBearingPress(
    scope: PressGestureScope,
    pressed: MutableState<Boolean>
) {
    pressed.value = true
    // The result is ignored, so a press cancelled by another gesture still clears the flag.
    scope.tryAwaitRelease()
    pressed.value = false
}
