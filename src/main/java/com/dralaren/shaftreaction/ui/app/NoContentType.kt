package com.dralaren.shaftreaction.ui.app

/** Default content type for the notice list items: none. */
object NoContentType : (Any?) -> Nothing? {
    /**
     * Null for every item, so all rows share one content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
