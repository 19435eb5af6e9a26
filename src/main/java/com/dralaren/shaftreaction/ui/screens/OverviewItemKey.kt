/*
 * Maps a list index to a lazy-list key by applying key to that session.
 */
package com.dralaren.shaftreaction.ui.screens

import com.dralaren.shaftreaction.shaft.Session

private class OverviewItemKey(private val key: Function1<Any, Any>, private val items: List<Session>) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(items[index])
}
