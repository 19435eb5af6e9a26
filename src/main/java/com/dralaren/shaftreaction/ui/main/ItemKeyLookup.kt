/*
 * Turns a per-item key function into an index lookup over the given items list.
 */
package com.dralaren.shaftreaction.ui.main

private class ItemKeyLookup(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
