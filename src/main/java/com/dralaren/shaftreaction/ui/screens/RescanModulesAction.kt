/*
 * Wraps a ShaftViewModel as a no-argument callback whose only work is calling rescanModules.
 */
package com.dralaren.shaftreaction.ui.screens

import com.dralaren.shaftreaction.ui.app.ShaftViewModel

private class RescanModulesAction(
    private val viewModel: ShaftViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.rescanModules()
    }
}
