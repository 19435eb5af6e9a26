/*
 * Wraps viewModel.toggleAxisSwap as a no-argument function value that can be passed as a callback.
 */
package com.dralaren.shaftreaction.ui.screens

import com.dralaren.shaftreaction.ui.app.ShaftViewModel

internal class AnalysisGridToggleAxisSwap(
    private val viewModel: ShaftViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.toggleAxisSwap()
    }
}
