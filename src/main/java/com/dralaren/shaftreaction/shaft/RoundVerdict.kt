/*
 * Carries a round's judged count, distinct bearing count and verdict label.
 */
package com.dralaren.shaftreaction.shaft

internal data class RoundVerdict(val completed: Int, val bearings: Int, val verdict: String)
