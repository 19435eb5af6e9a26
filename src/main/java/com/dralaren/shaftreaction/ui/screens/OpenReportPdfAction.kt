/*
 * Wraps a ShaftViewModel as a no-argument callback whose only work is calling openReportPdf.
 */
package com.dralaren.shaftreaction.ui.screens

import com.dralaren.shaftreaction.ui.app.ShaftViewModel

private class OpenReportPdfAction(
    private val viewModel: ShaftViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.openReportPdf()
    }
}
