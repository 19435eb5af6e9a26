package com.dralaren.shaftreaction.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dralaren.shaftreaction.theme.HoeColors
import com.dralaren.shaftreaction.theme.HoeType
import com.dralaren.shaftreaction.ui.app.Bearing
import com.dralaren.shaftreaction.ui.app.BleAccess
import com.dralaren.shaftreaction.ui.app.ShaftViewModel
import com.dralaren.shaftreaction.ui.app.ToneText
import com.dralaren.shaftreaction.ui.components.FieldLabel
import com.dralaren.shaftreaction.ui.components.HoeSelect
import com.dralaren.shaftreaction.ui.components.SelectOption
import com.dralaren.shaftreaction.ui.components.StatusDot

private fun setupDevicesRequest1(access: BleAccess, model: ShaftViewModel) {
    access.request(setupDevicesAction1(model))
}

private fun setupDevicesRequest2(access: BleAccess, model: ShaftViewModel) {
    access.request(setupDevicesAction2(model))
}

@Composable
private fun BearingCard(
    model: ShaftViewModel,
    bearing: Bearing,
    alerting: Boolean,
) {
    val focused = model.gaugeFocusBearingId == bearing.id
    // Flash the card outline while alerting.
    val alarm = rememberBearingAlarm(alerting)
    // Focus wins over the alarm, so a focused card keeps the focus colour at full opacity while
    // alerting. Any alarm level above zero widens the outline to 2dp.
    val outlineWidth = if (focused) 2.dp else if (alarm > 0f) 2.dp else 1.dp
    val outlineColor = when {
        focused -> HoeColors.borderFocus
        // The outline alpha follows the alarm level; at zero the plain border colour takes over.
        alarm > 0f -> HoeColors.alert.copy(alpha = alarm)
        else -> HoeColors.border
    }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(HoeColors.surface, RoundedCornerShape(10.dp))
            .border(outlineWidth, outlineColor, RoundedCornerShape(10.dp))
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = bearing.position,
                color = HoeColors.textPrimary,
                style = HoeType.b1Strong,
            )
            Box(
                modifier = Modifier
                    .background(HoeColors.surfaceInset, RoundedCornerShape(6.dp))
                    .padding(horizontal = 12.dp, vertical = 6.dp),
            ) {
                Text(
                    text = "빠른 선택",
                    color = HoeColors.textSecondary,
                    style = HoeType.b2,
                )
            }
        }

        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), modifier = Modifier.fillMaxWidth()) {
            // Equal weights split the row into three same-width cells.
            GaugeField(model, bearing, modifier = Modifier.weight(1f))
            CloudField(bearing, modifier = Modifier.weight(1f))
            AngleStepper(
                value = bearing.angleDeg,
                onChange = { model.setAngle(bearing, it) },
                modifier = Modifier.weight(1f),
            )
        }
        // 오차 편차 — 3 셀, 수평.
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), modifier = Modifier.fillMaxWidth()) {
            TiltInput(
                label = "오프셋 NW→N",
                value = bearing.calibOffA,
                onChange = { model.setCalibOffA(bearing, it) },
                modifier = Modifier.weight(1f),
            )
            TiltInput(
                label = "오프셋 N→SE",
                value = bearing.calibOffB,
                onChange = { model.setCalibOffB(bearing, it) },
                modifier = Modifier.weight(1f),
            )
            TiltInput(
                label = "오프셋 SE→NW",
                value = bearing.calibOffC,
                onChange = { model.setCalibOffC(bearing, it) },
                modifier = Modifier.weight(1f),
            )
        }
    }
}

@Composable
private fun GaugeField(
    model: ShaftViewModel,
    bearing: Bearing,
    modifier: Modifier,
) {
    val devices = model.devices
    val focused = model.gaugeFocusBearingId == bearing.id
    // When this row's gauge field is focused, wait one frame so the opened dropdown is laid out,
    // then bring the field into view.
    val cardRequester = remember { BringIntoViewRequester() }
    // Keyed on the scroll reset signal as well, so a reset re-runs the scroll even while focus has
    // not changed.
    LaunchedEffect(focused, model.scrollResetSignal) {
        if (!focused) return@LaunchedEffect
        withFrameNanos { }
        cardRequester.bringIntoView()
    }
    Column(
        modifier = modifier
            .bringIntoViewRequester(cardRequester),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        FieldLabel(bearing.position)
        val options = buildList {
            // Empty value is the unassigned choice and always sits first, ahead of the modules.
            add(SelectOption("", "디지털 게이지 지정"))
            devices.displacementModules.forEach { module ->
                val assigned = model.bearings.firstOrNull { it !== bearing && it.gaugeId == module.id }
                val status = devices.describe(module.id)
                // Assignment wins over detection: a gauge held elsewhere shows its holder even
                // when it is also in range.
                val suffix = when {
                    assigned != null -> "${assigned.position} 지정됨"
                    status.detected -> "RSSI ${status.rssiText}"
                    else -> "미감지"
                }
                add(SelectOption(module.id, "${module.label} · $suffix", assigned == null))
            }
            // Connection toggle entry, shown only when the view model offers a label for it.
            model.gaugeConnectionToggleLabel(bearing)?.let { l ->
                add(SelectOption("__toggle_connection__", l))
            }
        }
        // The toggle value is intercepted here and never reaches assignGauge; every other value,
        // including the empty one, is handed to it. Selection is locked while a session runs.
        HoeSelect(
            value = bearing.gaugeId,
            options = options,
            onValueChange = { if (it == "__toggle_connection__") model.toggleGaugeConnection(bearing) else model.assignGauge(bearing, it) },
            modifier = Modifier.fillMaxWidth(),
            enabled = !model.sessionRunning(),
            borderColorOverride = if (focused) HoeColors.borderFocus else null,
            // Fallback label, shown only when the stored gauge isn't among the current options.
            fallbackLabel = if (options.any { it.value == bearing.gaugeId }) null
                else "${devices.label(bearing.gaugeId)} · 미감지",
        )
        // The status line sits under the selector and is drawn whether or not a gauge is assigned.
        SubStatus(model.gaugeStateText(bearing))
    }
}

@Composable
fun SubStatus(state: ToneText) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        StatusDot(state.tone)
        Text(text = state.text, color = HoeColors.textSecondary, style = HoeType.b2)
    }
}

/**
 * reversed() builds a new list, so the caller's list keeps its order.
 */
private fun aftToForward(bearings: List<Bearing>): List<Bearing> = bearings.reversed()
