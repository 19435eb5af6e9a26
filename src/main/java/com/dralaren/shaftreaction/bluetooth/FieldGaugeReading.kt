/*
 * Holds one decoded gauge value together with its unit.
 */
package com.dralaren.shaftreaction.bluetooth

data class FieldGaugeReading(
    val value: Double,
    val unit: FieldGaugeUnit,
)
