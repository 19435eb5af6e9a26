package com.dralaren.shaftreaction.ui.screens

import com.dralaren.shaftreaction.shaft.Sample

/**
 * itemsIndexed 의 key 람다를 인덱스만 받는 함수로 감싼 것.
 * 인덱스로 항목을 찾아 (index, item) 으로 key 를 구한다.
 */
class RecordKeyLambda(
    private val key: (Int, Sample) -> Any,
    private val items: List<Sample>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        // An index outside items throws, so the index must come from this same list.
        val sample = items[index]
        return key(index, sample)
    }
}
