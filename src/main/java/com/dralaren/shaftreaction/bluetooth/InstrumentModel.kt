package com.dralaren.shaftreaction.bluetooth

import java.util.UUID

/**
 * The instruments the app can connect. capacity is how many of a model may be selected at once;
 * LC20_UNKNOWN and UNKNOWN_BLE have none, so a model must be chosen before connecting.
 */
enum class InstrumentModel(val title: String, val capacity: Int) {
    SYLVAC(SylvacDialProfile.title, SylvacDialProfile.maxConnections),
    LC20_GX2H("Ralston LC20-GX2H", 10),
    LC20_GZ2H("Ralston LC20-GZ2H", 2),
    LC20_GP2M("Ralston LC20-GP2M-00-B1", 1),
    LC20_UNKNOWN("Ralston LC20", 0),
    UNKNOWN_BLE("미확인 BLE 장비", 0);

    fun isRalston(): Boolean = name.startsWith("LC20")

    companion object {
        val totalCapacity: Int = entries.sumOf { it.capacity }

        /** Saved names of removed entries, or none saved, load as SYLVAC, the device default. */
        fun fromSaved(name: String?): InstrumentModel = entries.firstOrNull { it.name == name } ?: SYLVAC

        /** An *IDN? model such as "LC20-GX2H-00-B1"; "LC20-GP-00-B1" is GP2M. Null when not listed. */
        fun identified(identity: String): InstrumentModel? = identity.uppercase().let {
            when {
                it.startsWith("LC20-GX2H") -> LC20_GX2H
                it.startsWith("LC20-GZ2H") -> LC20_GZ2H
                it.startsWith("LC20-GP2M") || it.startsWith("LC20-GP-") -> LC20_GP2M
                else -> null
            }
        }

        /**
         * The model an advertisement suggests, or null for devices that are no candidate. "RalstonI",
         * a serial such as "LC-006446" or the UART service give LC20_UNKNOWN; an unnamed device with
         * manufacturer data gives UNKNOWN_BLE until its name arrives.
         */
        fun scanCandidate(name: String, services: List<UUID>, manufacturerIds: Set<Int>): InstrumentModel? {
            if (SylvacDialProfile.matches(name, services)) return SYLVAC
            Regex("LC20-[A-Z0-9-]+", RegexOption.IGNORE_CASE).find(name)?.let { identified(it.value) }?.let { return it }
            return when {
                name.contains("ralston", ignoreCase = true) || Regex("""\bLC[0-9]*-[0-9A-Z]+""").containsMatchIn(name) ||
                    RalstonUartProfile.service in services -> LC20_UNKNOWN
                name.isBlank() && manufacturerIds.isNotEmpty() -> UNKNOWN_BLE
                else -> null
            }
        }
    }
}

/**
 * A device can be selected when its model has a positive capacity and either it is
 * already selected or fewer than that capacity of the same model are selected.
 */
fun canSelectInstrument(
    device: InstrumentDevice,
    devices: List<InstrumentDevice>,
    selected: Set<String>
): Boolean {
    val maximum = device.model.capacity
    if (maximum <= 0) return false
    // An already selected device stays selectable even when its model is at capacity.
    if (device.address in selected) return true
    // Only selected addresses present in devices are counted. With capacity 2 and two selected,
    // this gives false.
    return devices.count { it.address in selected && it.model == device.model } < maximum
}
