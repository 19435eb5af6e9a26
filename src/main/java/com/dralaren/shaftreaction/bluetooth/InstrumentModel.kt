package com.dralaren.shaftreaction.bluetooth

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
