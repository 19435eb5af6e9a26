/*
 * Lists the connection states an instrument can be in, each with the label shown to the user.
 */
package com.dralaren.shaftreaction.bluetooth

enum class ConnectionState(val label: String) {
    DISCONNECTED("연결 안 됨"),
    RECONNECTING("자동 재연결 대기"),
    CONNECTING("연결 중"),
    CONFIGURING("측정 준비 중"),
    READY("측정 수신 대기 / 연결됨"),
    PROTOCOL_REQUIRED("BLE 연결됨 · 측정 통신 규격 필요"),
    UART_READY("BLE UART 연결됨 · 압력 응답 대기"),
}
