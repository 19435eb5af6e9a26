/*
 * Adapts a ShaftViewModel into a SetupTab callback that forwards each requested tab directly to
 * showSetupTab.
 */
package com.dralaren.shaftreaction.ui.screens

import com.dralaren.shaftreaction.ui.app.SetupTab
import com.dralaren.shaftreaction.ui.app.ShaftViewModel

private class ShowSetupTabFunction(
    private val viewModel: ShaftViewModel
) : (SetupTab) -> Unit {
    override fun invoke(tab: SetupTab) {
        viewModel.showSetupTab(tab)
    }
}
