/*
 * Wraps a ShaftViewModel as a no-argument callback that calls rescanModules, just as
 * RescanModulesAction does.
 */
package com.dralaren.shaftreaction.ui.screens

import com.dralaren.shaftreaction.ui.app.ShaftViewModel

private class RescanModulesAction2(
    private val viewModel: ShaftViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.rescanModules()
    }
}
