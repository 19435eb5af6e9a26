/*
 * Gives the content type for an index: it reads items[p1], which throws when the index is out of
 * range, then returns null for every row.
 */
package com.dralaren.shaftreaction.ui.screens

import com.dralaren.shaftreaction.shaft.Sample

class SessionDetailItemContentType(
    private val items: List<Sample>,
) : (Int) -> Any? {
    override fun invoke(p1: Int): Any? {
        items[p1]
        return null
    }
}
