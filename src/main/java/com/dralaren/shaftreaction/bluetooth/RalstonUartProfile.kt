package com.dralaren.shaftreaction.bluetooth

import java.util.UUID

/**
 * The three UUIDs differ only in the last digit of their first group.
 */
object RalstonUartProfile {
    val service: UUID = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e")
    val command: UUID = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e")
    val response: UUID = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e")

    /** 131 bytes or more are needed below Android 13 (see onMtuChanged). */
    const val REQUESTED_MTU = 247
}
