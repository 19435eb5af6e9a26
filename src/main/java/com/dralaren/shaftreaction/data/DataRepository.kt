/*
 * Declares a read-only Flow of string lists for callers to collect.
 */
package com.dralaren.shaftreaction.data

import kotlinx.coroutines.flow.Flow

interface DataRepository {
    val data: Flow<List<String>>
}
