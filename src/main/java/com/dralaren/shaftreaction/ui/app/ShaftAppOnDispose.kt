package com.dralaren.shaftreaction.ui.app

import android.view.View

import androidx.compose.runtime.DisposableEffectResult

/** Clears the view's keep-screen-on flag when the effect is disposed. */
class ShaftAppOnDispose(private val view: View) : DisposableEffectResult {
    /**
     * Sets false, not a saved earlier value, so any prior setting is lost.
     */
    override fun dispose() { view.keepScreenOn = false }
}
