/*
 * Pairs each ship type with a display label and an optional preset list of position names, and is
 * serializable so the choice can be saved.
 */
package com.dralaren.shaftreaction.ui.app

import kotlinx.serialization.Serializable

@Serializable
enum class ShipType(val label: String, val template: List<String>?) {
    LNGC("LNGC · 6개", listOf("M/E(FWD)", "M/E(AFT)", "FLY WHEEL", "I/S(FWD)", "I/S(AFT)", "FWD S/TUBE")),
    CONT("CONT · 6개", listOf("M/E(FWD)", "M/E(AFT)", "FLY WHEEL", "I/S(FWD)", "I/S(AFT)", "FWD S/TUBE")),
    LPGC("LPGC · 5개", listOf("M/E(FWD)", "M/E(AFT)", "FLY WHEEL", "I/S", "FWD S/TUBE")),
    VLCC("VLCC · 5개", listOf("M/E(FWD)", "M/E(AFT)", "FLY WHEEL", "I/S", "FWD S/TUBE")),
    /**
     * CUSTOM is the only entry with a null template, so readers must handle null.
     */
    CUSTOM("직접 입력", null),
}
