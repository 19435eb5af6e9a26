/*
 * Wraps a ShaftViewModel as a no-argument callback whose only work is calling closeCustomShip.
 */
package com.dralaren.shaftreaction.ui.screens

import com.dralaren.shaftreaction.ui.app.ShaftViewModel

private class CloseCustomShipAction(
    private val viewModel: ShaftViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.closeCustomShip()
    }
}
