/*
 * Wraps a ShaftViewModel as a no-argument callback that calls exportAllCsv and returns nothing to
 * the caller.
 */
package com.dralaren.shaftreaction.ui.screens

import com.dralaren.shaftreaction.ui.app.ShaftViewModel

private class ExportAllCsvAction(
    private val viewModel: ShaftViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.exportAllCsv()
    }
}
