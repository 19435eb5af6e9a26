/*
 * The RSSI value comes back through onReadRemoteRssi, which stores it in the device state.
 */
package com.dralaren.shaftreaction.bluetooth

/**
 * 세션이 유지되는 동안 3초마다 연결된 장비의 RSSI를 읽는다.
 */
internal class RssiPollTask(
    private val repository: InstrumentRepository,
    private val session: InstrumentRepository.Session
) : Runnable {
    override fun run() {
        // Once the repository holds another session for this address, or none, the task stops
        // rescheduling itself.
        if (repository.sessions[session.address] !== session) return
        try {
            session.gatt?.readRemoteRssi()
        } catch (_: SecurityException) {
        }
        repository.handler.postDelayed(this, 3000L)
    }
}
