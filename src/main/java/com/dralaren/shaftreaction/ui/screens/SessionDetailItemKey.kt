/*
 * Builds the lazy list key for an index by passing that index and the sample at that position to
 * function.
 */
package com.dralaren.shaftreaction.ui.screens

import com.dralaren.shaftreaction.shaft.Sample

class SessionDetailItemKey(
    private val function: (Int, Sample) -> Any,
    private val list: List<Sample>,
) : (Int) -> Any {
    override fun invoke(p1: Int): Any = function(p1, list[p1])
}
