package com.dralaren.shaftreaction.ui.screens

import com.dralaren.shaftreaction.shaft.Sample

/** itemsIndexed 의 기본 contentType: 항목을 조회만 하고 null 을 돌려준다. */
class RecordTypeLambda(
    private val items: List<Sample>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        @Suppress("UNUSED_VARIABLE")
        val sample = items[index]
        return null
    }
}
