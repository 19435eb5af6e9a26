/*
 * Adapts a ShaftViewModel into a callback that takes a RemeasureDecision and hands that same
 * decision to changeRemeasure on every call.
 */
package com.dralaren.shaftreaction.ui.screens

import com.dralaren.shaftreaction.shaft.RemeasureDecision
import com.dralaren.shaftreaction.ui.app.ShaftViewModel

private class ChangeRemeasureFunction(
    private val viewModel: ShaftViewModel
) : (RemeasureDecision) -> Unit {
    override fun invoke(decision: RemeasureDecision) {
        viewModel.changeRemeasure(decision)
    }
}
