/*
 * Wraps viewModel.toggleCommonEndSelection as a no-argument function value; each call goes
 * straight to the view model.
 */
package com.dralaren.shaftreaction.ui.screens

import com.dralaren.shaftreaction.ui.app.ShaftViewModel

internal class RangePanelToggleCommonEndSelection(
    private val viewModel: ShaftViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.toggleCommonEndSelection()
    }
}
