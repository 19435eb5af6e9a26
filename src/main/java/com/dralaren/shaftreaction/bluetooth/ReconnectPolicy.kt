package com.dralaren.shaftreaction.bluetooth

/**
 * Keeps the set of device addresses to reconnect to, limited to a capacity,
 * and the retry interval used for them.
 */
class ReconnectPolicy(
    private val capacity: Int,
    private val intervalMillis: Long = RETRY_INTERVAL_MILLIS
) {
    /**
     * Insertion-ordered, so addresses keep selection order and duplicates are ignored.
     */
    private val targets = linkedSetOf<String>()

    val addresses: Set<String> get() = targets.toSet()

    operator fun contains(address: String): Boolean = targets.contains(address)

    /**
     * A known address succeeds even when full; a new one fails at capacity.
     */
    fun select(address: String): Boolean {
        if (contains(address)) return true
        if (targets.size >= capacity) return false
        return targets.add(address)
    }

    fun remove(address: String) {
        targets.remove(address)
    }

    /**
     * Null means no retry for this address.
     */
    fun nextDelayMillis(address: String): Long? =
        if (contains(address)) intervalMillis else null

    companion object {
        const val RETRY_INTERVAL_MILLIS = 3_000L
    }
}
