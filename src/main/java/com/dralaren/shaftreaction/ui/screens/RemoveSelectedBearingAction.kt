/*
 * Wraps a ShaftViewModel as a no-argument callback that calls removeSelectedBearing each time it
 * is invoked.
 */
package com.dralaren.shaftreaction.ui.screens

import com.dralaren.shaftreaction.ui.app.ShaftViewModel

private class RemoveSelectedBearingAction(
    private val viewModel: ShaftViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.removeSelectedBearing()
    }
}
