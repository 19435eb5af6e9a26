package com.dralaren.shaftreaction.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dralaren.shaftreaction.theme.HoeColors
import com.dralaren.shaftreaction.theme.HoeType
import com.dralaren.shaftreaction.ui.app.BleAccess
import com.dralaren.shaftreaction.ui.app.ShaftViewModel
import com.dralaren.shaftreaction.ui.components.HoeButton
import com.dralaren.shaftreaction.ui.components.HoeIcons
import com.dralaren.shaftreaction.ui.components.HoePanel
import com.dralaren.shaftreaction.ui.components.HoeSelect
import com.dralaren.shaftreaction.ui.components.InfoBanner
import com.dralaren.shaftreaction.ui.components.PanelFoot
import com.dralaren.shaftreaction.ui.components.PanelHead
import com.dralaren.shaftreaction.ui.components.SelectOption
import com.dralaren.shaftreaction.ui.components.StatusDot

// 장치 연결 화면: 연결 헤더, 공통 압력계 선택, 베어링별 게이지 격자.
@Composable
private fun SetupDevices(
    model: ShaftViewModel,
    access: BleAccess,
) {
    val interactionLocked = model.sessionRunning()
    val devices = model.devices
    val scanning = devices.instruments.scanning
    // Keyed on Unit, this scans once when the screen enters composition. It does not run again
    // when access becomes ready or a session stops later; the re-scan button covers those cases.
    LaunchedEffect(Unit) {
        if (access.ready && !interactionLocked) model.scanDevices()
    }

    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Row(
            Modifier.fillMaxWidth().heightIn(min = 40.dp),
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Row(
                Modifier.weight(1f),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Bottom,
            ) {
                Text("장치 연결", style = HoeType.s1, color = HoeColors.textHeading, modifier = Modifier.alignByBaseline())
                Text("최초 지정 후 설정완료 · 이전 연결 장치는 감지 시 자동 재연결", style = HoeType.b2, color = HoeColors.textTertiary, modifier = Modifier.alignByBaseline())
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                HoeButton(
                    label = "전체 연결 해제",
                    onClick = model::disconnectAllDevices,
                    enabled = model.canDisconnectAll,
                )
                // Disabled during a running session and while a scan is in progress, so scans
                // never overlap.
                HoeButton(if (scanning) "검색 중…" else "장치 다시 검색", onClick = { refreshDevices(access, model) }, icon = HoeIcons.refreshCw, enabled = !interactionLocked && !scanning)
            }
        }

        // Shown only after a scan ends with no pressure and no displacement modules, so it does
        // not flash while a scan is still running.
        if (!scanning && devices.pressureModules.isEmpty() && devices.displacementModules.isEmpty()) {
            InfoBanner("검색된 장치가 없습니다. 다이얼 게이지는 BT ON(SIMPLE 프로필), 압력계는 RADIO ON 상태인지 확인한 뒤 「장치 다시 검색」을 눌러 주세요.")
        }

        // 1) 공통 압력계를 지정하는 영역.
        HoePanel(Modifier.fillMaxWidth()) {
            PanelHead("공통 압력계", sub = "압력계 모델은 연결 시 자동으로 확인합니다.")
            BoxWithConstraints(Modifier.fillMaxWidth().padding(20.dp)) {
                // This is one cell of a three-column grid with two 16.dp gaps, matching the gauge
                // rows below. For example, 632.dp inside the padding gives (632 − 32) / 3 =
                // 200.dp.
                val selectW = (maxWidth - 32.dp) / PRESSURE_HOLES
                val selectOptions = listOf(SelectOption("", "압력계 선택")) + devices.pressureModules.map { status ->
                    SelectOption(status.id, devices.pressureOptionLabel(status))
                }
                val mappedPressureId = devices.mappedPressureId
                Column(Modifier.width(selectW), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    HoeSelect(
                        value = mappedPressureId,
                        options = selectOptions,
                        onChange = model::selectPressure,
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !interactionLocked,
                        ghostText = if (selectOptions.any { it.value == mappedPressureId }) {
                            null
                        } else {
                            "${devices.label(mappedPressureId)} · 미감지"
                        },
                    )
                    SubStatus(model.pressureStateText())
                }
            }
        }

        // 2) 베어링별 디지털 게이지 — 한 행에 세 개씩. 베어링 하나에 장치 하나.
        HoePanel(Modifier.fillMaxWidth()) {
            PanelHead(
                "베어링별 디지털 게이지",
                sub = "같은 게이지를 두 베어링에 지정할 수 없습니다. 측정자를 움직여 수신값으로 게이지를 확인하세요.",
            )
            Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(20.dp)) {
                aftToForward(model.bearings).chunked(3).forEach { bearingRow ->
                    Row(horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.Top) {
                        bearingRow.forEach { b ->
                            GaugeField(model, b, Modifier.weight(1f))
                        }
                        // Pads a short last row with empty weighted boxes so its cells keep the
                        // width of full rows. For example, 7 bearings give rows of 3, 3 and 1, and
                        // the last row gets 2 fillers.
                        repeat(3 - bearingRow.size) { Box(Modifier.weight(1f)) }
                    }
                }
            }
            val mappingStatus = model.mappingStatus()
            PanelFoot {
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                    StatusDot(mappingStatus.status.tone)
                    Text(mappingStatus.status.text, style = HoeType.s2, color = HoeColors.textHeading)
                }
                // This weighted spacer pushes the detail text and the reconnect button to the end
                // of the footer.
                Box(Modifier.weight(1f))
                Text(mappingStatus.detail, style = HoeType.b2, color = HoeColors.textTertiary)
                if (mappingStatus.showReconnect) {
                    HoeButton(
                        "다시 연결",
                        onClick = { reconnectDevices(access, model) },
                        modifier = Modifier.padding(start = 12.dp),
                        height = 32.dp,
                        horizontalPadding = 12.dp,
                    )
                }
            }
        }

    }
}

/** BLE 사용이 준비되지 않았으면 요청하고, 준비됐으면 장치를 다시 검색한다. */
private fun refreshDevices(access: BleAccess, model: ShaftViewModel) {
    // Only asks for BLE access and returns; this click does not start a scan.
    if (!access.ready) {
        access.requestBleAccess()
        return
    }
    model.scanDevices()
}

/** BLE 사용이 준비되지 않았으면 요청하고, 준비됐으면 모든 장치를 다시 연결한다. */
private fun reconnectDevices(access: BleAccess, model: ShaftViewModel) {
    // Only asks for BLE access and returns; this click does not reconnect anything.
    if (!access.ready) {
        access.requestBleAccess()
        return
    }
    model.reconnectAllDevices()
}

private const val PRESSURE_HOLES = 3      // 압력계 선택 칸 너비를 나누는 격자 칸 수
