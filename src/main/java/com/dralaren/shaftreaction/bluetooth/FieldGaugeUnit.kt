/*
 * Names the two units that a gauge reading can carry.
 */
package com.dralaren.shaftreaction.bluetooth

enum class FieldGaugeUnit {
    PSI,
    CELSIUS,
}
