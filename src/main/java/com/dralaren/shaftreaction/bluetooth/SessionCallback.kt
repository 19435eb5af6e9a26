/*
 * Turns Android GATT callbacks for one session into session work, each wrapped in
 * session.dispatch. Connecting starts service discovery. Discovery then checks the services and
 * queues setup operations in session.operations. Each completed descriptor read, descriptor write
 * or characteristic read calls session.next() to advance that queue, and any error goes to
 * session.fail. Notifications and read results go to session.receive. The legacy and the API 33
 * overloads both pass copied bytes to shared helpers.
 */
package com.dralaren.shaftreaction.bluetooth

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.os.Build

internal class SessionCallback(
    private val session: InstrumentRepository.Session,
    private val repository: InstrumentRepository
) : BluetoothGattCallback() {
    /**
     * Any non-success status fails the session before newState is looked at, and states other than
     * connected or disconnected fall through the when unhandled.
     */
    override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) = session.dispatch(g) {
        if (status != BluetoothGatt.GATT_SUCCESS) {
            session.fail("장비 연결 실패 (GATT $status). 장비 BT 설정을 확인하고 다시 연결하세요.")
            return@dispatch
        }
        when (newState) {
            BluetoothGatt.STATE_CONNECTED -> {
                repository.update(session.address) { it.copy(state = ConnectionState.CONFIGURING) }
                session.armTimeout()
                // If discoverServices returns false, no onServicesDiscovered callback will follow,
                // so the session fails at once.
                if (!g.discoverServices()) session.fail("장비 서비스를 조회하지 못했습니다.")
            }
            BluetoothGatt.STATE_DISCONNECTED -> session.fail("장비 연결이 끊겼습니다. 자동으로 재연결합니다.")
        }
    }

    override fun onServicesDiscovered(g: BluetoothGatt, status: Int) = session.dispatch(g) {
        if (session.model.isRalston()) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                session.fail("Ralston 서비스를 조회하지 못했습니다 (GATT $status).")
                return@dispatch
            }
            // Builds a readable listing with one "Service" line per service, followed by indented
            // characteristic lines. For example, properties READ|NOTIFY give "[READ, NOTIFY]". A
            // characteristic with no descriptors still ends with " · descriptors: ".
            val map = g.services.flatMap { srv ->
                listOf("Service ${srv.uuid}") + srv.characteristics.map { c ->
                    val p = buildList {
                        if (c.properties and BluetoothGattCharacteristic.PROPERTY_READ != 0) add("READ")
                        if (c.properties and BluetoothGattCharacteristic.PROPERTY_WRITE != 0) add("WRITE")
                        if (c.properties and BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE != 0) add("WRITE_NO_RESPONSE")
                        if (c.properties and BluetoothGattCharacteristic.PROPERTY_NOTIFY != 0) add("NOTIFY")
                        if (c.properties and BluetoothGattCharacteristic.PROPERTY_INDICATE != 0) add("INDICATE")
                    }.joinToString(", ")
                    "  Characteristic ${c.uuid} [$p]" +
                        c.descriptors.joinToString(prefix = " · descriptors: ") { it.uuid.toString() }
                }
            }
            // The listing is stored before the UART check, so it is kept even when that check
            // fails.
            repository.update(session.address) { it.copy(gattDetails = map) }
            val svc = g.getService(RalstonUartProfile.service)
            val command = svc?.getCharacteristic(RalstonUartProfile.command)
            val response = svc?.getCharacteristic(RalstonUartProfile.response)
            // The command characteristic must accept either kind of write. The response
            // characteristic must allow notify and have the 2902 Client Characteristic
            // Configuration descriptor, which enabling notifications writes.
            if (command != null &&
                command.properties and (BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE or BluetoothGattCharacteristic.PROPERTY_WRITE) != 0 &&
                response != null &&
                response.properties and BluetoothGattCharacteristic.PROPERTY_NOTIFY != 0 &&
                response.getDescriptor(bleUuid("2902")) != null
            ) {
                session.uartCommand = command
                // Subscribing to the response characteristic is the only queued step on this path.
                // Its descriptor write completes in onDescriptorWrite, which advances the queue.
                session.operations.add { session.subscribe(g, response) }
                session.next()
            } else {
                session.fail("LC20 UART 송수신 특성 또는 알림 설정을 찾지 못했습니다.")
            }
            // This return keeps the Ralston path from falling into the SDS checks below.
            return@dispatch
        }
        val svc = g.getService(repository.profile.service)
        val m = svc?.getCharacteristic(repository.profile.measurement)
        val p = svc?.getCharacteristic(repository.profile.parameters)
        // 2904 is the Characteristic Presentation Format descriptor of the measurement
        // characteristic.
        val format = m?.getDescriptor(bleUuid("2904"))
        if (status == BluetoothGatt.GATT_SUCCESS && m != null && p != null && format != null) {
            // The format read is queued first, so that a Presentation exists before subscriptions
            // deliver measurements, which decodeMeasurement needs.
            session.operations.add { g.readDescriptor(format) }
            session.operations.add { session.subscribe(g, p) }
            session.operations.add { session.subscribe(g, m) }
            // The initial measurement read is queued only when the characteristic allows reads.
            if (m.properties and BluetoothGattCharacteristic.PROPERTY_READ != 0) {
                session.operations.add { g.readCharacteristic(m) }
            }
            session.next()
        } else {
            // The second argument is true only when discovery itself failed, and false when a
            // characteristic or descriptor was missing.
            session.fail("지원하는 SYLVAC SDS 서비스를 찾지 못했습니다. S_Dial 모델과 SIMPLE 프로필을 확인하세요.", status != BluetoothGatt.GATT_SUCCESS)
        }
    }

    // API 33 미만에서는 레거시 콜백만 호출되므로 `descriptor.value`를 복사해서 처리한다.
    @Deprecated("Legacy Android callback")
    override fun onDescriptorRead(g: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
        // The SDK check keeps this path from handling the same read a second time beside the
        // value-carrying overload.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            readFormat(g, descriptor.value?.copyOf() ?: ByteArray(0), status)
        }
    }

    /**
     * The array is copied before dispatch, so the handler works on its own snapshot of the bytes.
     */
    override fun onDescriptorRead(g: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int, value: ByteArray) =
        readFormat(g, value.copyOf(), status)

    private fun readFormat(g: BluetoothGatt, bytes: ByteArray, status: Int) = session.dispatch(g) {
        // presentation is overwritten even when the read failed. A null decode result fails the
        // session just as a bad status does.
        session.presentation = repository.profile.decodePresentation(bytes)
        if (status == BluetoothGatt.GATT_SUCCESS && session.presentation != null) session.next()
        else session.fail("측정 단위/배율을 확인하지 못했습니다. 길이 측정용 SDS 장비인지 확인하세요.", status != BluetoothGatt.GATT_SUCCESS)
    }

    override fun onDescriptorWrite(g: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) =
        session.dispatch(g) {
            // Each successful subscription write advances the queue, and any failed one fails the
            // session.
            if (status == BluetoothGatt.GATT_SUCCESS) session.next()
            else session.fail("측정 알림 활성화 실패 (GATT $status). 장비 설정을 확인하세요.")
        }

    // API 33 미만에서는 레거시 콜백만 호출되므로 `characteristic.value`를 복사해서 처리한다.
    @Deprecated("Legacy Android callback")
    override fun onCharacteristicRead(g: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            readValue(g, characteristic, characteristic.value?.copyOf() ?: ByteArray(0), status)
        }
    }

    override fun onCharacteristicRead(
        g: BluetoothGatt,
        characteristic: BluetoothGattCharacteristic,
        value: ByteArray,
        status: Int
    ) = readValue(g, characteristic, value.copyOf(), status)

    private fun readValue(
        g: BluetoothGatt,
        characteristic: BluetoothGattCharacteristic,
        bytes: ByteArray,
        status: Int
    ) = session.dispatch(g) {
        // Only successful reads reach receive, but a failed queued read still advances the queue.
        if (status == BluetoothGatt.GATT_SUCCESS) session.receive(characteristic, bytes)
        // 측정값 갱신용 단독 읽기의 응답이면 작업 큐를 진행하지 않는다.
        if (session.refreshingMeasurement) session.refreshingMeasurement = false else session.next()
    }

    override fun onReadRemoteRssi(g: BluetoothGatt, rssi: Int, status: Int) = session.dispatch(g) {
        // 성공한 RSSI 측정만 기록한다.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            repository.update(session.address) { it.copy(rssi = rssi) }
        }
    }

    /**
     * Writes to other characteristics are ignored, and UART writes never call next(), so they stay
     * outside the operation queue.
     */
    override fun onCharacteristicWrite(
        g: BluetoothGatt,
        characteristic: BluetoothGattCharacteristic,
        status: Int
    ) = session.dispatch(g) {
        // Ralston 명령 특성의 쓰기 완료만 UART 송신 대기 상태를 해제한다.
        if (session.model.isRalston() &&
            characteristic.uuid == RalstonUartProfile.command
        ) {
            // The busy flag is cleared even on failure, so PressurePollTask may send again.
            session.uartWriteBusy = false
            if (status != BluetoothGatt.GATT_SUCCESS) session.fail("LC20 명령 송신 실패 (GATT $status).")
        }
    }

    // API 33 미만에서는 레거시 콜백만 호출되므로 `characteristic.value`를 복사해서 처리한다.
    @Deprecated("Legacy Android callback")
    override fun onCharacteristicChanged(g: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            val bytes = characteristic.value?.copyOf() ?: ByteArray(0)
            session.dispatch(g) { session.receive(characteristic, bytes) }
        }
    }

    /**
     * The notification paths only call receive and never advance the operation queue.
     */
    override fun onCharacteristicChanged(
        g: BluetoothGatt,
        characteristic: BluetoothGattCharacteristic,
        value: ByteArray
    ) {
        val bytes = value.copyOf()
        session.dispatch(g) { session.receive(characteristic, bytes) }
    }
}
