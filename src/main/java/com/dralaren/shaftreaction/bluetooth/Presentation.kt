/*
 * Carries the signed decimal exponent and unit code that scale raw measurement values.
 */
package com.dralaren.shaftreaction.bluetooth

data class Presentation(
    val exponent: Int,
    val unit: Int
)
