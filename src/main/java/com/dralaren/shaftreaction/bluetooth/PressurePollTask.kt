/*
 * A self-rescheduling handler task that sends a pressure query on each round while the session
 * stays current and polling.
 */
package com.dralaren.shaftreaction.bluetooth

internal class PressurePollTask(
    private val repository: InstrumentRepository,
    private val session: InstrumentRepository.Session
) : Runnable {
    override fun run() {
        if (repository.sessions[session.address] !== session || !session.polling) return
        // A round sends nothing while a reply is still awaited or a UART write is in flight.
        if (!session.awaitingPressure && !session.uartWriteBusy) session.sendPressureQuery()
        if (session.polling) repository.handler.postDelayed(this, InstrumentRepository.PRESSURE_POLL_MILLIS)
    }
}
