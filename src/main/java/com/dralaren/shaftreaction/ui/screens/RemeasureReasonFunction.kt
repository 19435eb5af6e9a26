/*
 * Adapts a ShaftViewModel into a string callback that passes the given reason text unchanged to
 * onRemeasureReason.
 */
package com.dralaren.shaftreaction.ui.screens

import com.dralaren.shaftreaction.ui.app.ShaftViewModel

private class RemeasureReasonFunction(
    private val viewModel: ShaftViewModel
) : (String) -> Unit {
    override fun invoke(reason: String) {
        viewModel.onRemeasureReason(reason)
    }
}
