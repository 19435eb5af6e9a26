/*
 * Pairs a live pressure value with a live displacement value.
 */
package com.dralaren.shaftreaction.ui.app

data class LiveReading(val pressure: Double, val displacement: Double)
