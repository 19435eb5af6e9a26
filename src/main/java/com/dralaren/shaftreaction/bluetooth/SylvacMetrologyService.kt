/*
 * Builds the remote-command UUIDs by inserting a four-character short code into a fixed template,
 * and supplies the ASCII zero command ending in a carriage return.
 */
package com.dralaren.shaftreaction.bluetooth

import java.util.UUID

object SylvacMetrologyService {
    val service: UUID = sylvacUuid("5000")
    val remoteRequest: UUID = sylvacUuid("5012")
    val remoteResponse: UUID = sylvacUuid("5013")

    private fun sylvacUuid(short: String): UUID =
        UUID.fromString("c1b2$short-caaf-6d0e-4c33-7dae30052840")

    fun zeroCommand(): ByteArray = "SET\r".toByteArray(Charsets.US_ASCII)
}
