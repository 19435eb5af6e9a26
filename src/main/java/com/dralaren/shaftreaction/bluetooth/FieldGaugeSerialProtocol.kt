/*
 * Builds the ASCII commands sent to the field gauge and parses its text replies. An identity line
 * yields an upper-cased model code, and a FETCH3 reply yields one to four readings, each a value
 * with its unit. decodePressure keeps only the first reading, and only when that reading is in
 * psi.
 */
package com.dralaren.shaftreaction.bluetooth

object FieldGaugeSerialProtocol {
    private val modelPattern = Regex("""MODEL\s+(LC[0-9]+-[A-Z0-9-]+)""", RegexOption.IGNORE_CASE)
    private val readingPattern = Regex(
        """([+-]?(?:[0-9]+(?:\.[0-9]*)?|\.[0-9]+)(?:[eE][+-]?[0-9]+)?)\s*(psi|C)""",
        RegexOption.IGNORE_CASE,
    )

    fun fetch3Command(): ByteArray = "FETCH3?\r".toByteArray(Charsets.US_ASCII)

    fun identifyCommand(): ByteArray = "*IDN?\r".toByteArray(Charsets.US_ASCII)

    fun decodeIdentityModel(line: String): String? =
        modelPattern.find(line)?.groupValues?.get(1)?.uppercase()

    fun decodeFetch3Response(payload: String): List<FieldGaugeReading>? {
        if (payload.length > 512) return null
        val entries = payload.trim().split(',')
        // A reply may hold at most four comma-separated entries. A blank payload splits into one
        // empty entry, which then fails the pattern.
        if (entries.size !in 1..4) return null

        return entries.map { rawEntry ->
            val match = readingPattern.matchEntire(rawEntry.trim()) ?: return null
            val value = match.groupValues[1].toDoubleOrNull() ?: return null
            if (!value.isFinite()) return null
            val unit = if (match.groupValues[2].equals("psi", ignoreCase = true)) {
                FieldGaugeUnit.PSI
            } else {
                FieldGaugeUnit.CELSIUS
            }
            FieldGaugeReading(value = value, unit = unit)
        }
    }

    fun decodePressure(payload: String, timestamp: Long): PressureMeasurement? =
        decodeFetch3Response(payload)?.firstOrNull()?.let { reading ->
            if (reading.unit != FieldGaugeUnit.PSI) return null
            PressureMeasurement(
                reading.value,
                timestamp,
            )
        }
}
