/*
 * Maps a list index to the content type of the notice at that index.
 */
package com.dralaren.shaftreaction.ui.app

class NoticeItemContentType(
    private val contentType: (item: NoticeEntry) -> Any?,
    private val items: List<NoticeEntry>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
