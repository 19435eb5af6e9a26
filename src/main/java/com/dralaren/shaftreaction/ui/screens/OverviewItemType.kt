/*
 * Maps a list index to a content type by passing that session to contentType.
 */
package com.dralaren.shaftreaction.ui.screens

import com.dralaren.shaftreaction.shaft.Session

private class OverviewItemType(private val contentType: Function1<Any, Any?>, private val items: List<Session>) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
