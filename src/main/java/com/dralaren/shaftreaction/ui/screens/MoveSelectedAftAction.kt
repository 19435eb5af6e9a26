/*
 * Wraps a ShaftViewModel as a no-argument callback that calls moveSelectedAft each time it is
 * invoked.
 */
package com.dralaren.shaftreaction.ui.screens

import com.dralaren.shaftreaction.ui.app.ShaftViewModel

private class MoveSelectedAftAction(
    private val viewModel: ShaftViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.moveSelectedAft()
    }
}
