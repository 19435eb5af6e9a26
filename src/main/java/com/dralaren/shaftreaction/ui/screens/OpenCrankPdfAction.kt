/*
 * Wraps a ShaftViewModel as a no-argument callback whose only work is calling openCrankPdf.
 */
package com.dralaren.shaftreaction.ui.screens

import com.dralaren.shaftreaction.ui.app.ShaftViewModel

private class OpenCrankPdfAction(
    private val viewModel: ShaftViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.openCrankPdf()
    }
}
