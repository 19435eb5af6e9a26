/*
 * Describes one instrument type's GATT service, its characteristic UUIDs and its byte decoders,
 * which the connection code uses to match and read devices.
 */
package com.dralaren.shaftreaction.bluetooth

import java.util.UUID

interface InstrumentProfile {
    val service: UUID
    val measurement: UUID
    val parameters: UUID
    val maxConnections: Int
    fun matches(name: String, services: List<UUID>): Boolean
    fun decodePresentation(bytes: ByteArray): Presentation?
    fun decodeMeasurement(bytes: ByteArray, presentation: Presentation, timestamp: Long): Measurement?
    val title: String
}

/**
 * Expands a 16-bit short id into the Bluetooth base UUID, so "2902" becomes
 * 00002902-0000-1000-8000-00805f9b34fb.
 */
fun bleUuid(short: String): UUID =
    UUID.fromString("0000${short}-0000-1000-8000-00805f9b34fb")
