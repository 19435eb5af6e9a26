/*
 * Splits an incoming byte stream into text lines, keeping a partial line between append calls and
 * returning one string for each line ended by CR or LF.
 */
package com.dralaren.shaftreaction.bluetooth

class FieldGaugeLineBuffer {
    private val line = StringBuilder()
    private var discarding = false

    fun clear() {
        line.clear()
        discarding = false
    }

    fun append(bytes: ByteArray): List<String> {
        val frames = mutableListOf<String>()
        for (byte in bytes) {
            // Each byte maps to one char in 0..255, so the byte -1 becomes 0xFF, which the
            // printable check then rejects.
            val value = byte.toInt() and 0xff
            val char = value.toChar()
            if (char == '\r' || char == '\n') {
                if (!discarding && line.isNotEmpty()) {
                    frames.add(line.toString())
                }
                // Any line break resets the buffer and ends discarding, so a CRLF pair yields one
                // frame because the empty line between the two characters is skipped.
                clear()
            } else if (!discarding) {
                // Non-printable bytes or an overlong line drop everything up to the next line break.
                val unprintable = char.code !in 0x20..0x7e && char != '\t'
                if (unprintable || line.length >= 512) {
                    line.clear()
                    discarding = true
                } else {
                    line.append(char)
                }
            }
        }
        return frames
    }
}
