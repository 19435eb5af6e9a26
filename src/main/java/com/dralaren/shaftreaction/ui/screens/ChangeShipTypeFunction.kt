/*
 * Adapts a ShaftViewModel into a ShipType callback that forwards each chosen ship type directly to
 * changeShipType.
 */
package com.dralaren.shaftreaction.ui.screens

import com.dralaren.shaftreaction.ui.app.ShaftViewModel
import com.dralaren.shaftreaction.ui.app.ShipType

private class ChangeShipTypeFunction(
    private val viewModel: ShaftViewModel
) : (ShipType) -> Unit {
    override fun invoke(shipType: ShipType) {
        viewModel.changeShipType(shipType)
    }
}
