/*
 * Wraps viewModel.setGaugeZero as a no-argument function value that can be passed as a callback.
 */
package com.dralaren.shaftreaction.ui.screens

import com.dralaren.shaftreaction.ui.app.ShaftViewModel

internal class LivePanelSetGaugeZero(
    private val viewModel: ShaftViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.setGaugeZero()
    }
}
