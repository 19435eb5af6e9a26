/*
 * Key function that ignores its item and always returns null.
 */
package com.dralaren.shaftreaction.ui.main

private object NullItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
