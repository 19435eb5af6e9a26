package com.dralaren.shaftreaction.ui.app

/** Maps a list index to the key of the item at that index. */
class NoticeItemKey(
    private val key: (item: NoticeEntry) -> Any,
    private val items: List<NoticeEntry>,
) : (Int) -> Any {
    /**
     * index must be within items, or items[index] throws.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
