/*
 * Wraps a ShaftViewModel as a no-argument callback that calls applyBearingCount each time it is
 * invoked.
 */
package com.dralaren.shaftreaction.ui.screens

import com.dralaren.shaftreaction.ui.app.ShaftViewModel

private class ApplyBearingCountAction(
    private val viewModel: ShaftViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.applyBearingCount()
    }
}
