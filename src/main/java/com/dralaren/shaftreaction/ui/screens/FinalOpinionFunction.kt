/*
 * Adapts a ShaftViewModel into a string callback that passes the given opinion text unchanged to
 * onFinalOpinion.
 */
package com.dralaren.shaftreaction.ui.screens

import com.dralaren.shaftreaction.ui.app.ShaftViewModel

private class FinalOpinionFunction(
    private val viewModel: ShaftViewModel
) : (String) -> Unit {
    override fun invoke(opinion: String) {
        viewModel.onFinalOpinion(opinion)
    }
}
