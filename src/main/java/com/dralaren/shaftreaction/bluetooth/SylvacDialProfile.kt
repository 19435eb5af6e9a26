/*
 * Recognises Sylvac dial gauges by advertised service or by name, and decodes their notifications.
 * A 7-byte presentation packet supplies the unit and exponent. Each 4-byte little-endian
 * measurement is then scaled by that exponent into millimetres, so a presentation must be decoded
 * before any measurement.
 */
package com.dralaren.shaftreaction.bluetooth

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID
import kotlin.math.pow

object SylvacDialProfile : InstrumentProfile {
    override val title = "SYLVAC S_Dial WORK SMART 25"
    override val service = bleUuid("5000")
    override val measurement = bleUuid("5020")
    override val parameters = bleUuid("5021")

    override val maxConnections: Int = 10

    override fun matches(name: String, services: List<UUID>): Boolean =
        service in services ||
            name.contains("sylvac", ignoreCase = true) ||
            name.startsWith("SY", ignoreCase = true) ||
            name.contains("S_Dial", ignoreCase = true)

    override fun decodePresentation(bytes: ByteArray): Presentation? {
        if (bytes.size != 7 || bytes[0] != 0x10.toByte()) return null
        // The unit code is little-endian across bytes 2 and 3, e.g. 0x01, 0x27 gives 0x2701.
        val unit = bytes[2].toInt() and 0xff or (bytes[3].toInt() and 0xff shl 8)
        // Only the metre unit code is supported.
        if (unit != 0x2701) return null
        // The exponent is a signed byte, so 0xFA gives -6.
        return Presentation(exponent = bytes[1].toInt(), unit = unit)
    }

    override fun decodeMeasurement(
        bytes: ByteArray,
        presentation: Presentation,
        timestamp: Long
    ): Measurement? {
        if (bytes.size != 4 || presentation.unit != 0x2701) return null
        val raw = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).int
        if (raw == Int.MAX_VALUE) return null // Int.MAX_VALUE marks an invalid reading.

        // Raw 12345 with exponent -6 gives 12345 × 10⁻⁶ m × 1000 = 12.345 mm.
        val converted = raw * 10.0.pow(presentation.exponent) *
            METERS_TO_MILLIMETERS
        return converted.takeIf { it.isFinite() }?.let { Measurement(it, timestamp) }
    }

    private const val METERS_TO_MILLIMETERS = 1_000.0
}
