/*
 * Adapts a ShaftViewModel into a one-string callback that passes the received module text
 * unchanged to changePressureModule.
 */
package com.dralaren.shaftreaction.ui.screens

import com.dralaren.shaftreaction.ui.app.ShaftViewModel

private class ChangePressureModuleFunction(
    private val viewModel: ShaftViewModel
) : (String) -> Unit {
    override fun invoke(module: String) {
        viewModel.changePressureModule(module)
    }
}
