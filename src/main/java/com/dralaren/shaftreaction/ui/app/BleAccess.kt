/*
 * Gates BLE work behind runtime permissions and an enabled adapter. request() passes the action to
 * a callback built in rememberBleAccess, which first asks for missing permissions, then asks to
 * turn Bluetooth on, and only then runs the action. While it waits, the action sits in one pending
 * slot shared by both result callbacks, and each callback clears that slot before acting. Any
 * refusal ends in onDenied with a user-facing message.
 */
package com.dralaren.shaftreaction.ui.app

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import com.dralaren.shaftreaction.bluetooth.InstrumentRepository

/**
 * 권한이 있고 블루투스가 켜져 있을 때만 다음 동작을 수행하는 BLE 접근 객체.
 *
 * 권한 누락은 단순 실패가 아니라 사용자가 해결할 수 있는 상태이므로
 * 내부에 멈추지 않고 권한 팝업 또는 블루투스 켜기 요청으로 이어준다.
 */
class BleAccess(
    private val context: Context,
    private val run: (() -> Unit) -> Unit,
) {
    /** 권한 요청과 블루투스 켜기 요청을 거친 뒤 action을 실행한다. */
    fun request(action: () -> Unit) = run.invoke(action)

    /** 필요한 모든 권한이 있고 블루투스가 켜져 있는지 여부. */
    val ready: Boolean
        get() = context.permissionsGranted() && context.bluetoothEnabled()
}

internal fun Context.permissionsGranted(): Boolean =
    InstrumentRepository.requiredPermissions().all {
        ContextCompat.checkSelfPermission(this, it) == PackageManager.PERMISSION_GRANTED
    }

/**
 * A missing BluetoothManager or adapter counts as off, as does a SecurityException from the query.
 */
internal fun Context.bluetoothEnabled(): Boolean = try {
    getSystemService(BluetoothManager::class.java)?.adapter?.isEnabled == true
} catch (_: SecurityException) {
    false
}

/** Jetpack Compose 화면에 블루투스 권한과 켜기 요청 생명주기를 연결한다. */
@Composable
fun rememberBleAccess(
    onDenied: (String) -> Unit,
): BleAccess {
    val context = LocalContext.current
    // Keeps the latest onDenied so the remembered callbacks never call a stale lambda from an
    // earlier composition.
    val currentOnDenied = rememberUpdatedState(onDenied)
    // Holds at most one waiting action; a new request overwrites an older one still pending.
    val pending = remember { mutableStateOf<(() -> Unit)?>(null) }
    val enableBluetooth = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) {
        // The result code is ignored and Bluetooth state is re-checked directly; the slot is
        // cleared first so the action runs at most once.
        val action = pending.value
        pending.value = null
        if (context.bluetoothEnabled()) action?.invoke() else
            currentOnDenied.value("블루투스를 켠 뒤 다시 시도해 주세요.")
    }
    val permissions = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) {
        val action = pending.value
        pending.value = null
        // Grant state is re-read from the context rather than the result map, and a granted action
        // must still pass the Bluetooth check.
        if (context.permissionsGranted()) action?.let {
            proceed(context, enableBluetooth, pending, currentOnDenied, it)
        } else {
            currentOnDenied.value(
                "주변 기기 · 위치 권한을 허용해야 장치를 검색하고 연결할 수 있습니다. " +
                    "앱 설정에서 권한을 허용해 주세요.",
            )
        }
    }
    // Keyed on context so the same BleAccess survives recomposition; ready is computed on each
    // read.
    return remember(context) {
        BleAccess(context) { action ->
            if (context.permissionsGranted()) {
                proceed(context, enableBluetooth, pending, currentOnDenied, action)
            } else {
                pending.value = action
                permissions.launch(InstrumentRepository.requiredPermissions())
            }
        }
    }
}

/**
 * Runs the action at once when Bluetooth is on; otherwise parks it in pending and opens the system
 * enable dialog, whose callback finishes the job.
 */
private fun proceed(
    context: Context,
    enableBluetooth: ManagedActivityResultLauncher<Intent, ActivityResult>,
    pending: MutableState<(() -> Unit)?>,
    onDenied: State<(String) -> Unit>,
    action: () -> Unit,
) {
    if (context.bluetoothEnabled()) {
        action()
        return
    }
    pending.value = action
    try {
        enableBluetooth.launch(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE))
    } catch (_: SecurityException) {
        pending.value = null
        onDenied.value("주변 기기 권한을 허용해 주세요.")
    } catch (_: ActivityNotFoundException) {
        pending.value = null
        onDenied.value("이 기기는 블루투스를 지원하지 않습니다.")
    }
}
