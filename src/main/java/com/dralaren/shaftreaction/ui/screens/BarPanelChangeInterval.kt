/*
 * Wraps viewModel.changeBarInterval as a one-Int function value and passes the argument through
 * unchanged.
 */
package com.dralaren.shaftreaction.ui.screens

import com.dralaren.shaftreaction.ui.app.ShaftViewModel

internal class BarPanelChangeInterval(
    private val viewModel: ShaftViewModel,
) : (Int) -> Unit {
    override fun invoke(p1: Int) {
        viewModel.changeBarInterval(p1)
    }
}
