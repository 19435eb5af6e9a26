/*
 * Lists the outcomes a gauge command request can report.
 */
package com.dralaren.shaftreaction.bluetooth

enum class GaugeCommandResult {
    SENT,
    NOT_CONNECTED,
    UNSUPPORTED,
}
