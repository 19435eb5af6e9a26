/*
 * Wraps viewModel.requestNewTest as a no-argument callback for use as an event handler.
 */
package com.dralaren.shaftreaction.ui.screens

import com.dralaren.shaftreaction.ui.app.ShaftViewModel

private class OverviewRequestNewTest(private val viewModel: ShaftViewModel) : Function0<Unit> {
    override fun invoke() {
        viewModel.requestNewTest()
    }
}
