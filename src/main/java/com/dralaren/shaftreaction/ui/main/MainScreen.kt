/*
 * Drives a Bluetooth instrument screen: MainScreen collects InstrumentViewModel state, runs the
 * runtime-permission, Bluetooth-enable and notification prompts, and passes view-model actions as
 * callbacks to the stateless InstrumentContent. InstrumentContent filters and sorts the device
 * list by the search query and lays it out in a LazyColumn, handing each visible device to
 * InstrumentItemContent. InstrumentCard renders one device with its model chips and connect or
 * disconnect button, plus either a pressure readout with copyable logs or a millimetre readout
 * with a MeasurementChart. Two local flags tie the permission flow together: pendingEnable picks
 * what runs after permissions are granted, and notificationAsked stops repeated notification
 * prompts.
 */
package com.dralaren.shaftreaction.ui.main

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalClipboard
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.dralaren.shaftreaction.bluetooth.ConnectionState
import com.dralaren.shaftreaction.bluetooth.InstrumentDevice
import com.dralaren.shaftreaction.bluetooth.InstrumentModel
import com.dralaren.shaftreaction.bluetooth.InstrumentRepository
import com.dralaren.shaftreaction.bluetooth.InstrumentState
import com.dralaren.shaftreaction.bluetooth.Measurement
import com.dralaren.shaftreaction.bluetooth.displayTitle
import com.dralaren.shaftreaction.bluetooth.matchesSearchQuery
import com.dralaren.shaftreaction.theme.MainEngineShaftReactionTheme
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * Holds all dialog and permission state and launches the system screens, so InstrumentContent can
 * be previewed with its default no-op callbacks.
 */
@Composable
fun MainScreen(modifier: Modifier = Modifier, viewModel: InstrumentViewModel = viewModel()) {
    val state by viewModel.state.collectAsStateWithLifecycle()
    val context = LocalContext.current
    // True when the last request came from the Bluetooth-enable button and false when it came from
    // the scan button; request sets it before any prompt so the permission callback below can
    // resume the right action.
    var pendingEnable by remember { mutableStateOf(false) }
    var showRationale by remember { mutableStateOf(false) }

    // The enable-request result is ignored; nothing on this screen reacts to whether the user
    // turned Bluetooth on.
    val enableLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { }

    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { permissions ->
        val granted = InstrumentRepository.requiredPermissions().all {
            ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
        }
        if (!granted) {
            viewModel.error("권한이 거부되었습니다. 앱 권한 설정에서 주변 기기 및 정확한 위치 권한을 허용하세요.")
            return@rememberLauncherForActivityResult
        }
        when {
            pendingEnable -> enableBluetooth(enableLauncher, viewModel)
            else -> viewModel.scan()
        }
    }

    // Shown when request finds that the system wants an explanation; confirming requests the whole
    // required set again, not only the missing permissions.
    if (showRationale) {
        AlertDialog(
            onDismissRequest = { showRationale = false },
            title = { Text("블루투스 장비 연결에 권한이 필요합니다") },
            text = {
                Text("검색되는 SYLVAC 장비에 안정적으로 접속하고 백그라운드에서도 측정 상태를 유지하려면 주변 기기 권한과 알림 권한이 필요합니다.")
            },
            confirmButton = {
                TextButton(onClick = {
                    showRationale = false
                    permissionLauncher.launch(InstrumentRepository.requiredPermissions())
                }) {
                    Text("권한 허용")
                }
            },
            dismissButton = {
                TextButton(onClick = { showRationale = false }) { Text("취소") }
            },
        )
    }

    // Saveable so it survives recreation; once it is true, the connect callback no longer prompts
    // for notifications in this saved state.
    var notificationAsked by rememberSaveable { mutableStateOf(false) }
    var showNotificationDialog by remember { mutableStateOf(false) }
    // Denial only records an error message; the connection that triggered the prompt has already
    // been started.
    val notificationLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        if (!granted) {
            viewModel.error("알림이 허용되지 않았습니다. 백그라운드 측정은 계속되며, 앱 권한 설정에서 모니터링 알림을 켤 수 있습니다.")
        }
    }
    // The "later" button also marks the prompt as asked, so declining here suppresses the direct
    // request on later connects as well.
    if (showNotificationDialog) {
        AlertDialog(
            onDismissRequest = { showNotificationDialog = false },
            title = { Text("백그라운드 측정을 알려드릴까요?") },
            text = { Text("여러 장비를 동시에 측정하고, 앱이 화면 밖에서 동작할 때도 느린 측정을 전송할 수 있도록 알림 권한이 필요합니다.") },
            confirmButton = { TextButton({ showNotificationDialog = false; askNotification(notificationLauncher, { notificationAsked = it }) }) { Text("알림 허용") } },
            dismissButton = { TextButton({ showNotificationDialog = false; notificationAsked = true }) { Text("나중에") } },
        )
    }

    InstrumentContent(
        state = state,
        modifier = modifier,
        scan = { request(viewModel, context, permissionLauncher, { pendingEnable = it }, enableLauncher, { showRationale = it }, false) },
        stopScan = viewModel::stopScan,
        stopAll = viewModel::stopAll,
        connect = { address ->
            viewModel.connect(address)
            if (!notificationAsked && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                // A null activity counts as "no rationale", so the permission is requested
                // directly instead of showing the dialog.
                if (context.activity()?.let { ActivityCompat.shouldShowRequestPermissionRationale(it, Manifest.permission.POST_NOTIFICATIONS) } == true) showNotificationDialog = true
                else askNotification(notificationLauncher, { notificationAsked = it })
            }
        },
        disconnect = viewModel::disconnect,
        selectModel = viewModel::selectModel,
        enableBluetooth = {
            request(viewModel, context, permissionLauncher, { pendingEnable = it }, enableLauncher, { showRationale = it }, true)
        },
        openSettings = { context.startActivity(Intent(Settings.ACTION_BLUETOOTH_SETTINGS)) },
        appSettings = {
            context.startActivity(
                Intent(
                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:${context.packageName}"),
                ),
            )
        },
    )
}

/**
 * Asks the system to turn Bluetooth on and turns the two launch failures into view-model errors
 * instead of letting them propagate out of the click handler.
 */
private fun enableBluetooth(
    launcher: androidx.activity.result.ActivityResultLauncher<Intent>,
    model: InstrumentViewModel,
) {
    try {
        launcher.launch(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE))
    } catch (_: SecurityException) {
        model.error("주변 기기 권한을 허용하세요.")
    } catch (_: ActivityNotFoundException) {
        model.error("블루투스를 지원하지 않는 기기입니다.")
    }
}

/**
 * Shared entry point for the scan and enable buttons. For example, with enableOnly true and
 * everything granted it calls enableBluetooth at once; if one permission is missing and the system
 * asks for a rationale it opens the dialog; otherwise it launches the full permission request.
 */
private fun request(
    model: InstrumentViewModel,
    context: Context,
    launcher: androidx.activity.result.ActivityResultLauncher<Array<String>>,
    setPending: (Boolean) -> Unit,
    enableLauncher: androidx.activity.result.ActivityResultLauncher<Intent>,
    showRationale: (Boolean) -> Unit,
    enableOnly: Boolean,
) {
    // Must happen before any launch, because the asynchronous permission result reads the flag
    // later.
    setPending(enableOnly)
    val missing = InstrumentRepository.requiredPermissions().filter {
        ContextCompat.checkSelfPermission(context, it) != PackageManager.PERMISSION_GRANTED
    }
    if (missing.isEmpty()) {
        if (enableOnly) enableBluetooth(enableLauncher, model) else model.scan()
        return
    }
    val activity = context.activity()
    // A rationale is shown if the system requests one for any missing permission; without an
    // activity the check cannot be made and is skipped.
    val rationale = activity != null && missing.any { ActivityCompat.shouldShowRequestPermissionRationale(activity, it) }
    if (rationale) showRationale(true) else launcher.launch(InstrumentRepository.requiredPermissions())
}

/**
 * Marks the prompt as asked before launching, so a dismissed or denied request is not repeated on
 * the next connect; below API 33 it does nothing, since there is no runtime notification
 * permission to request.
 */
private fun askNotification(launcher: androidx.activity.result.ActivityResultLauncher<String>, markAsked: (Boolean) -> Unit) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) { markAsked(true); launcher.launch(Manifest.permission.POST_NOTIFICATIONS) }
}

@Composable
fun InstrumentContent(
    state: InstrumentState,
    modifier: Modifier = Modifier,
    scan: () -> Unit = {},
    stopScan: () -> Unit = {},
    stopAll: () -> Unit = {},
    connect: (String) -> Unit = {},
    disconnect: (String) -> Unit = {},
    selectModel: (String, InstrumentModel) -> Unit = { _, _ -> },
    enableBluetooth: () -> Unit = {},
    openSettings: () -> Unit = {},
    appSettings: () -> Unit = {},
) {
    // Managed-device count from the state, compared in the header with the combined capacity of
    // all models.
    val selectedCount = state.monitoredCount
    val capacityTotal = InstrumentModel.totalCapacity
    var query by rememberSaveable { mutableStateOf("") }
    var showServiceInfo by rememberSaveable { mutableStateOf(false) }
    // Sorting on booleans puts false first, so every device not in DISCONNECTED comes before the
    // disconnected ones, known models before UNKNOWN_BLE, then ascending address; for example, a
    // connected UNKNOWN_BLE device is listed above a disconnected SYLVAC.
    val devices = state.devices.filter { it.matchesSearchQuery(query) }
        .sortedWith(compareBy<InstrumentDevice> { it.state == ConnectionState.DISCONNECTED }.thenBy { it.model == InstrumentModel.UNKNOWN_BLE }.thenBy { it.address })
    LazyColumn(
        modifier = modifier.fillMaxSize().safeDrawingPadding().padding(horizontal = 24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        contentPadding = PaddingValues(vertical = 20.dp),
    ) {
        item {
            Text("Main Engine Shaft Reaction", style = MaterialTheme.typography.headlineSmall)
            Text("SYLVAC · Ralston LC20", style = MaterialTheme.typography.titleMedium)
            Text("SYLVAC 10대 · LC20-GX2H 10대 · LC20-GZ2H 2대 · LC20-GP2M-00-B1 1대까지 선택 가능", style = MaterialTheme.typography.bodyMedium)
            // Only these three states count as connected here; any other non-disconnected state
            // appears in neither this count nor the disconnected group's label.
            val connectedCount = state.devices.count {
                it.state == ConnectionState.READY || it.state == ConnectionState.PROTOCOL_REQUIRED || it.state == ConnectionState.UART_READY
            }
            Text("연결 관리 $selectedCount / ${capacityTotal}대 · 연결됨 ${connectedCount}대", style = MaterialTheme.typography.bodyMedium)
        }
        item { Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
            // A single button toggles between starting and stopping a scan, based on the scanning
            // flag.
            Button(onClick = if (state.scanning) stopScan else scan) { Text(if (state.scanning) "검색 중지" else "장비 검색") }
            OutlinedButton(onClick = enableBluetooth) { Text("블루투스 켜기") }
            TextButton(onClick = openSettings) { Text("블루투스 설정") }
        } }
        // Expands or collapses the four setup hints below; the flag is saveable, so the choice
        // survives recreation.
        item { Text("RalstonI는 LC20 후보입니다. 장비 라벨에 맞는 모델을 선택해 연결하세요.", style = MaterialTheme.typography.bodySmall); TextButton({ showServiceInfo = !showServiceInfo }) { Text(if (showServiceInfo) "연결 안내 접기" else "연결 안내 보기") } }
        if (showServiceInfo) item {
            Text(
                text = "장비에서 BT를 켜고 SIMPLE 프로필로 설정하세요. 블루투스 표시가 깜박이면 검색 후 주소를 확인해 연결하세요. 검색 결과에는 다른 SYLVAC 모델도 포함될 수 있습니다.",
            )
            Text(
                text = "Ralston: B1 옵션과 Bluetooth 켜짐 상태를 확인하세요. 장비 라벨에 맞는 GP2M / GX2H / GZ2H 모델을 선택하세요. GP2M-00-B1은 연결 후 압력을 1초 간격으로 조회하며 psi로 표시합니다.",
            )
            Text(
                text = "SYLVAC 및 Ralston 후보만 표시합니다. LC20은 RalstonI 또는 LC20-GP-00-B1, LC-006446 같은 이름으로 나타날 수 있습니다. RalstonI나 일련번호만 보이면 장비 라벨을 확인하고 모델을 선택하세요.",
                style = MaterialTheme.typography.bodySmall,
            )
            Text(
                text = "SYLVAC은 백그라운드에서도 측정값을 수신합니다. 연결이 끊기면 자동 재연결하며, 직접 연결 해제한 장비는 재연결하지 않습니다.",
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // Offered only while at least one device is counted as managed.
        if (selectedCount > 0) item { OutlinedButton(stopAll) { Text("모두 해제") } }
        // Any screen-level error is shown together with a shortcut to this app's system settings
        // page, where a denied permission can be granted.
        state.error?.let { item { Text(it, color = MaterialTheme.colorScheme.error); TextButton(appSettings) { Text("앱 권한 설정") } } }
        if (state.scanning) item { LinearProgressIndicator(modifier = Modifier.fillMaxWidth()) }
        item {
            OutlinedTextField(query, { query = it }, modifier = Modifier.fillMaxWidth(), singleLine = true, label = { Text("이름, 주소, 연결 상태 검색") },
                placeholder = {
                    Text(
                        text = "모델명 · 광고 이름 · Bluetooth 주소로 찾기",
                    )
                })
            // The three counters show the addresses heard, the candidate devices in the state and
            // the devices left after the search filter.
            Text("수신 BLE 주소 ${state.seenAddressCount}개 · 장비 후보 ${state.devices.size}대 · 표시 ${devices.size}대", style = MaterialTheme.typography.bodySmall)
            Text("재검색해도 이전 발견 항목은 유지됩니다. 각 장비의 마지막 광고 수신 시간을 확인하세요.", style = MaterialTheme.typography.bodySmall)
        }
        // This message is for an empty candidate list; the next line covers the case where
        // candidates exist but the query hides them all.
        if (state.devices.isEmpty()) item { Text(if (state.scanning) "주변 SYLVAC / Ralston 장비를 찾고 있습니다…" else "검색된 장비가 없습니다. 다른 앱의 장비 연결을 해제하고 BT 상태를 확인한 후 검색하세요.") }
        if (state.devices.isNotEmpty() && devices.isEmpty()) item { Text("이름, 주소, 상태와 일치하는 장비가 없습니다.") }
        // Keying by address keeps each card's saveable state with its device when sorting moves
        // it; addresses must be unique in the list, because LazyColumn rejects duplicate keys.
        items(devices.size, key = { devices[it].address }) { index ->
            InstrumentItemContent(index, devices, state, connect, disconnect, selectModel)
        }
    }
}

/**
 * Renders one device; canConnect only enables or disables the connect button and does not affect
 * disconnect or model selection.
 */
@Composable
internal fun InstrumentCard(
    device: InstrumentDevice,
    canConnect: Boolean,
    connect: (String) -> Unit,
    disconnect: (String) -> Unit,
    selectModel: (String, InstrumentModel) -> Unit,
) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                Column(Modifier.weight(1f)) {
                    Text(device.displayTitle, style = MaterialTheme.typography.titleMedium)
                    if (device.model.isRalston()) Text("광고 이름: ${device.name}", style = MaterialTheme.typography.bodySmall)
                    Text("${device.address} · ${device.rssi} dBm", style = MaterialTheme.typography.bodySmall)
                    if (!device.model.isRalston()) Text(device.model.title, style = MaterialTheme.typography.bodySmall)
                    Text(device.state.label)
                    val seenAt = device.lastSeenAt
                    Text(
                        if (seenAt == null) "저장된 장비 · 현재 광고 수신 확인 전"
                        else "마지막 광고 수신 ${seenAt.timeLabel()}",
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // Any state other than DISCONNECTED, including states still in progress, shows the
                // disconnect button.
                if (device.state == ConnectionState.DISCONNECTED) {
                    Button(onClick = { connect(device.address) }, enabled = canConnect) { Text("연결") }
                } else OutlinedButton(onClick = { disconnect(device.address) }) { Text("해제") }
            }
            // The model can only be changed while disconnected; chips list the models with
            // positive capacity and drop the "Ralston " prefix from their titles.
            if (device.state == ConnectionState.DISCONNECTED) {
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    InstrumentModel.entries.filter { it.capacity > 0 }.forEach { model ->
                        FilterChip(
                            selected = device.model == model,
                            onClick = { selectModel(device.address, model) },
                            label = { Text(model.title.removePrefix("Ralston ")) },
                        )
                    }
                }
            }
            device.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            // UNKNOWN_BLE shows a prompt, Ralston models show pressure, SYLVAC shows length with a
            // chart, and any other model shows nothing here.
            when (device.model) {
                InstrumentModel.UNKNOWN_BLE -> Text("이름·주소와 장비 라벨을 확인하고 모델을 선택하세요.")
                else -> if (device.model.isRalston()) {
                    val reading = device.pressureSamples.lastOrNull()
                    // %.6g keeps six significant digits with a dot separator; for example,
                    // 14.6959487 is shown as "14.6959 psi".
                    Text(reading?.let { "%.6g psi".format(Locale.US, it.psi) } ?: "압력 측정값 없음", style = MaterialTheme.typography.headlineSmall)
                    reading?.let { Text("마지막 압력 수신 ${it.timestamp.timeLabel()}", style = MaterialTheme.typography.bodySmall) }
                    Text("*IDN? 모델 확인 · FETCH3? 1초 간격 조회", style = MaterialTheme.typography.bodySmall)
                    if (device.uartDetails.isNotEmpty()) {
                        // This block and the service-info block below use the same key but sit at
                        // different call sites, so their expanded flags stay independent.
                        var show by rememberSaveable(device.address) { mutableStateOf(false) }
                        val clipboard = LocalClipboard.current
                        val scope = rememberCoroutineScope()
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            TextButton({ show = !show }) { Text(if (show) "수신 기록 접기" else "수신 기록 보기") }
                            TextButton({
                                // The copy runs in a coroutine scoped to this composition, because
                                // the Compose Clipboard API is suspending.
                                scope.launch {
                                    copyUartDetails(clipboard, device)
                                }
                            }) { Text("수신 기록 복사") }
                        }
                        if (show) Text(device.uartDetails.joinToString("\n"), style = MaterialTheme.typography.bodySmall)
                    }
                    if (device.gattDetails.isNotEmpty()) {
                        var show by rememberSaveable(device.address) { mutableStateOf(false) }
                        val clipboard = LocalClipboard.current
                        val scope = rememberCoroutineScope()
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            TextButton({ show = !show }) { Text(if (show) "서비스 정보 접기" else "서비스 정보 보기") }
                            TextButton({
                                scope.launch {
                                    copyGattDetails(clipboard, device)
                                }
                            }) { Text("서비스 정보 복사") }
                        }
                        if (show) Text(device.gattDetails.joinToString("\n"), style = MaterialTheme.typography.bodySmall)
                    }
                } else when (device.model) {
                    InstrumentModel.SYLVAC -> {
                        // The chart is drawn only when a last sample exists, which guarantees the
                        // non-empty list that MeasurementChart needs.
                        val last = device.samples.lastOrNull()
                        if (last == null) Text("측정값 없음", style = MaterialTheme.typography.titleLarge)
                        else {
                            // Four decimals with a dot separator; for example, 1.23456 is shown as
                            // "1.2346 mm".
                            Text("%.4f mm".format(Locale.US, last.millimeters), style = MaterialTheme.typography.headlineMedium)
                            Text("마지막 수신 ${last.timestamp.timeLabel()} · 최근 ${device.samples.size}개" +
                                if (device.state == ConnectionState.DISCONNECTED) " · 이전 연결의 기록" else "", style = MaterialTheme.typography.bodySmall)
                            MeasurementChart(device.samples)
                        }
                    }
                    else -> Unit
                }
            }
        }
    }
}

/**
 * Formats epoch milliseconds as local wall-clock time using the device locale; it builds a new
 * formatter on each call.
 */
private fun Long.timeLabel(): String = SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(Date(this))

@Composable
private fun MeasurementChart(samples: List<Measurement>) {
    val min = samples.minOf { it.millimeters }
    val max = samples.maxOf { it.millimeters }
    // The 0.001 floor avoids dividing by zero for a flat series; all samples then get a ratio of 0
    // and are drawn on the lower margin.
    val span = (max - min).coerceAtLeast(0.001)
    val lineColor = MaterialTheme.colorScheme.primary
    val guideColor = MaterialTheme.colorScheme.outlineVariant
    Text("최소 %.4f / 최대 %.4f mm · %s–%s".format(Locale.US, min, max, samples.first().timestamp.timeLabel(), samples.last().timestamp.timeLabel()), style = MaterialTheme.typography.bodySmall)
    Canvas(Modifier.fillMaxWidth().height(120.dp)) {
        // The mid-height guide marks the midpoint between min and max whenever the span is not
        // floored.
        drawLine(guideColor, Offset(0f, size.height / 2), Offset(size.width, size.height / 2))
        val start = samples.first().timestamp
        // X follows the timestamps, not the sample indices, so gaps in reception show as stretched
        // segments; the 1 ms floor keeps identical timestamps from dividing by zero and puts them
        // all at x = 0.
        val range = (samples.last().timestamp - start).coerceAtLeast(1L)
        val path = Path()
        samples.forEachIndexed { index, sample ->
            val x = ((sample.timestamp - start).toDouble() / range * size.width).toFloat()
            val y = (size.height * (0.9 - ((sample.millimeters - min) / span) * 0.8)).toFloat()
            if (index == 0) path.moveTo(x, y) else path.lineTo(x, y)
            // A lone sample yields a path with only a moveTo, which draws nothing, so a dot marks
            // it instead.
            if (samples.size == 1) drawCircle(lineColor, 4.dp.toPx(), Offset(x, y))
        }
        drawPath(path, lineColor, style = Stroke(2.dp.toPx()))
    }
}

/**
 * The preview renders the full stateful screen with the view model supplied by viewModel().
 */
@Preview(showBackground = true)
@Composable
fun MainScreenPreview() {
    MainEngineShaftReactionTheme { MainScreen() }
}

/**
 * Walks the chain of ContextWrapper base contexts until it reaches an Activity, returning null if
 * the chain ends without one; the Activity case must be checked first, because Activity is itself
 * a ContextWrapper.
 */
private tailrec fun Context.activity(): Activity? = when (this) {
    is Activity -> this
    is ContextWrapper -> baseContext.activity()
    else -> null
}
