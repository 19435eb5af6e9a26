/*
 * Decides how a discovered instrument is titled in the list and whether it matches a typed search.
 */
package com.dralaren.shaftreaction.bluetooth

/** Returns the model title for Ralston instruments, otherwise the device name. */
val InstrumentDevice.displayTitle: String
    get() = if (model.isRalston()) model.title else name

fun InstrumentDevice.matchesSearchQuery(query: String): Boolean {
    val normalized = query.trim()
    if (normalized.isEmpty()) return true
    val candidates = buildList {
        add(name)
        add(model.title)
        if (model == InstrumentModel.LC20_GP2M) add("LC20-GP-00-B1")
    }
    if (candidates.any { it.contains(normalized, ignoreCase = true) }) return true
    // Separators are dropped on both sides, so "aa-bb" finds "11:AA:BB"; a query of only
    // separators never matches by address.
    val addressQuery = normalized.replace(":", "").replace("-", "")
    return addressQuery.isNotEmpty() && address.replace(":", "").contains(addressQuery, ignoreCase = true)
}
