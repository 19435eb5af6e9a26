package com.dralaren.shaftreaction.ui.screens

// Default content type for list items: none.
private object OverviewDefaultKey : Function1<Any?, Any?> {
    /**
     * Every item maps to null, so no item gets its own content type.
     */
    override fun invoke(item: Any?): Any? = null
}
