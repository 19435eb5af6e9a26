/*
 * Builds the device setup screen: a headline whose finish button completes setup through BLE
 * access, a numbered tab strip, and the content of the active tab. Every piece reads its state
 * from ShaftViewModel during composition and hands each user action back to a view-model method,
 * so no persistent state lives here beyond transient focus, press and edit state. The conditions
 * tab edits test metadata and the bearing layout. The devices tab maps one shared pressure module
 * and one gauge per bearing. The BleAccess created once in SetupScreen is passed into the devices
 * tab, so scans and reconnects there go through it when access is not ready. ShaftLayout and the
 * gauge grid both show bearings in reversed model order through aftToForward.
 */
package com.dralaren.shaftreaction.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.coerceAtLeast
import androidx.compose.ui.unit.dp
import com.dralaren.shaftreaction.shaft.Tone
import com.dralaren.shaftreaction.theme.HoeColors
import com.dralaren.shaftreaction.theme.HoePalette
import com.dralaren.shaftreaction.theme.HoeShapes
import com.dralaren.shaftreaction.theme.HoeType
import com.dralaren.shaftreaction.ui.app.Bearing
import com.dralaren.shaftreaction.ui.app.BleAccess
import com.dralaren.shaftreaction.ui.app.SetupTab
import com.dralaren.shaftreaction.ui.app.ShaftViewModel
import com.dralaren.shaftreaction.ui.app.ShipType
import com.dralaren.shaftreaction.ui.app.ToneText
import com.dralaren.shaftreaction.ui.app.rememberBleAccess
import com.dralaren.shaftreaction.ui.components.ButtonKind
import com.dralaren.shaftreaction.ui.components.Field
import com.dralaren.shaftreaction.ui.components.FieldLabel
import com.dralaren.shaftreaction.ui.components.Gap
import com.dralaren.shaftreaction.ui.components.Headline
import com.dralaren.shaftreaction.ui.components.HoeButton
import com.dralaren.shaftreaction.ui.components.HoeIcons
import com.dralaren.shaftreaction.ui.components.HoeInput
import com.dralaren.shaftreaction.ui.components.HoePanel
import com.dralaren.shaftreaction.ui.components.HoeSelect
import com.dralaren.shaftreaction.ui.components.InfoBanner
import com.dralaren.shaftreaction.ui.components.PanelFoot
import com.dralaren.shaftreaction.ui.components.PanelHead
import com.dralaren.shaftreaction.ui.components.SelectOption
import com.dralaren.shaftreaction.ui.components.StatusDot
import com.dralaren.shaftreaction.ui.components.UnderlineTabs
import com.dralaren.shaftreaction.ui.components.toneColor

/**
 * Sentinel option value for the gauge dropdown's connection-toggle entry; GaugeField's onSelect
 * checks for it before treating a value as a gauge id, so no module id may equal it.
 */
private const val TOGGLE_CONNECTION = "__toggle_connection__"

// Setup screen: headline with the finish button, the setup tab strip, and the selected tab's content.
@Composable
fun SetupScreen(viewModel: ShaftViewModel) {
    // Any message that BleAccess reports is passed to viewModel.notices.show with the key "ble"
    // and true.
    val access = rememberBleAccess { message ->
        viewModel.notices.show(message, "ble", true)
    }
    ScreenColumn(viewModel) {
        Headline(
            "장치 설정",
            "기본 정보·베어링 구성 → 장치 연결·게이지 지정 → 설정완료",
        ) {
            // completeSetup is called only through access.request, so the button never calls it
            // directly; the button is disabled while a session runs.
            HoeButton(
                "설정완료",
                onClick = { access.request { viewModel.completeSetup() } },
                kind = ButtonKind.FILL,
                height = 48.dp,
                enabled = !viewModel.sessionRunning(),
            )
        }
        Gap(12.dp)
        // Tabs come from SetupTab.entries in declaration order, and a selection goes through
        // showSetupTab instead of writing setupTab directly.
        UnderlineTabs(
            tabs = SetupTab.entries,
            active = viewModel.setupTab,
            label = { it.label },
            onSelect = { viewModel.showSetupTab(it) },
            number = { it.number },
        )
        Gap(12.dp)
        // The when must cover every SetupTab entry, so adding a tab requires a branch here.
        when (viewModel.setupTab) {
            SetupTab.CONDITIONS -> SetupConditions(viewModel)
            SetupTab.DEVICES -> SetupDevices(viewModel, access)
        }
    }
}

/**
 * Shows two stacked panels: the test metadata and ship-type fields, then the editable bearing
 * layout with count, move and delete controls.
 */
@Composable
private fun SetupConditions(model: ShaftViewModel) {
    Column(
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        HoePanel(modifier = Modifier.fillMaxWidth()) {
            PanelHead(
                title = "기본 정보"
            )
            Row(
                modifier = Modifier.padding(20.dp),
                horizontalArrangement = Arrangement.spacedBy(16.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Each of the four fields has weight 1f, so they split the row's width equally
                // after the 16dp gaps.
                Field(
                    label = "Test ID",
                    modifier = Modifier.weight(1f)
                ) {
                    // Pressing Enter in the test ID, project or worker field calls
                    // syncActiveTestMetadata directly, so no field has its own submit step.
                    HoeInput(
                        value = model.testIdText,
                        onValueChange = { model.testIdText = it },
                        onReturn = { model.syncActiveTestMetadata() },
                        modifier = Modifier.fillMaxWidth()
                    )
                }
                Field(
                    label = "프로젝트 / 호선",
                    modifier = Modifier.weight(1f)
                ) {
                    HoeInput(
                        value = model.projectText,
                        onValueChange = { model.projectText = it },
                        onReturn = { model.syncActiveTestMetadata() },
                        modifier = Modifier.fillMaxWidth()
                    )
                }
                Field(
                    label = "작업자",
                    modifier = Modifier.weight(1f)
                ) {
                    HoeInput(
                        value = model.workerText,
                        onValueChange = { model.workerText = it },
                        onReturn = { model.syncActiveTestMetadata() },
                        modifier = Modifier.fillMaxWidth()
                    )
                }
                Field(
                    label = "선종 / 베어링 구성",
                    modifier = Modifier.weight(1f)
                ) {
                    // While customShipVisible is set, the ship field becomes a free-text input;
                    // inside CustomSelectInput, onReturn is wired only to the chevron tap, so
                    // closeCustomShip runs when that icon is tapped.
                    if (model.customShipVisible) {
                        CustomSelectInput(
                            value = model.customShipText,
                            onValueChange = { model.customShipText = it },
                            placeholder = "선종명을 입력하세요",
                            onReturn = { model.closeCustomShip() }
                        )
                    } else {
                        HoeSelect(
                            selected = model.shipType,
                            options = ShipType.entries.map {
                                SelectOption(value = it, label = it.label)
                            },
                            onSelect = { model.changeShipType(it) },
                            modifier = Modifier.fillMaxWidth()
                        )
                    }
                }
            }
        }

        HoePanel(modifier = Modifier.fillMaxWidth()) {
            PanelHead(
                title = "베어링 구성",
                sub = "베어링을 두 번 누르면 이름을 바꿀 수 있습니다."
            )
            Column(
                modifier = Modifier.padding(20.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // Each slot shows either a name editor or a normal node, depending on whether
                // renamingBearingId matches; because that is a single id, at most one bearing is
                // edited at a time.
                ShaftLayout(
                    bearings = model.bearings,
                    nodeHeight = 56.dp
                ) { bearing, width ->
                    val selected = bearing.id == model.setupSelectedId
                    if (model.renamingBearingId == bearing.id) {
                        // The editor stays in place until the model changes renamingBearingId;
                        // this screen never clears it, so leaving rename mode is up to
                        // renameBearing.
                        BearingNameEditor(
                            bearing = bearing,
                            width = width,
                            onFinish = { model.renameBearing(bearing, it) }
                        )
                    } else {
                        // A node counts as selected when its id equals setupSelectedId, which the
                        // move and delete buttons below act on.
                        BearingNode(
                            name = bearing.position,
                            selected = selected,
                            width = width,
                            minHeight = 56.dp,
                            onClick = { model.selectSetupBearing(bearing) },
                            onDoubleClick = {
                                model.selectSetupBearing(bearing)
                                model.renamingBearingId = bearing.id
                            }
                        )
                    }
                }

                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 16.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Bottom
                ) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        FieldLabel("베어링 수")
                        // Typing only edits bearingCountText; the count is applied only when Enter
                        // calls applyBearingCount. For example, pasting "1a23" leaves "12" in the
                        // field.
                        HoeInput(
                            value = model.bearingCountText,
                            onValueChange = { input ->
                                // Digits only, at most two of them
                                model.bearingCountText = input.filter(Char::isDigit).take(2)
                            },
                            onReturn = { model.applyBearingCount() },
                            modifier = Modifier.width(88.dp),
                            mono = true,
                            textAlign = TextAlign.End
                        )
                    }
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(
                            text = "선택한 베어링",
                            color = HoeColors.textTertiary,
                            style = HoeType.b2,
                            modifier = Modifier.padding(end = 4.dp)
                        )
                        // Both move buttons and the delete button take no bearing argument and act
                        // on the model's current selection.
                        HoeButton(
                            text = "← 선미측 이동",
                            onClick = { model.moveSelectedAft() },
                            modifier = Modifier.widthIn(min = 128.dp)
                        )
                        HoeButton(
                            text = "기관측 이동 →",
                            onClick = { model.moveSelectedForward() },
                            modifier = Modifier.widthIn(min = 128.dp)
                        )
                        RemoveButton(onClick = { model.removeSelectedBearing() })
                    }
                }
            }
        }
    }
}

@Composable
private fun RemoveButton(onClick: () -> Unit) {
    // Same minimum width as the move buttons, colored with the error status color.
    HoeButton("삭제", onClick, modifier = Modifier.widthIn(min = 128.dp), color = HoeColors.statusError)
}

/**
 * Text input with a chevron overlay on its right edge; it takes focus as soon as it is composed.
 */
@Composable
fun CustomSelectInput(value: String, onValueChange: (String) -> Unit, placeholder: String, onReturn: () -> Unit) {
    val focusRequester = remember { FocusRequester() }
    // Runs once per entry into composition; runCatching absorbs the exception requestFocus throws
    // if the requester is not yet attached to a focusable node.
    LaunchedEffect(Unit) { runCatching { focusRequester.requestFocus() } }
    Box {
        HoeInput(value, onValueChange, modifier = Modifier.fillMaxWidth(), placeholder = placeholder, focusRequester = focusRequester)
        // The handler is rebuilt only when onReturn changes, and because the handler is also a
        // pointerInput key, a new one restarts tap detection with the current callback.
        val detector = remember(onReturn) { PointerInputEventHandler { detectTapGestures(onTap = { onReturn() }) } }
        // The 42dp tap target sits over the input's right end, inset 1dp and clipped to its right
        // corners; taps there reach onReturn instead of the text field.
        Box(modifier = Modifier.align(Alignment.CenterEnd).padding(1.dp).width(42.dp).height(42.dp).clip(RoundedCornerShape(topEnd = 4.dp, bottomEnd = 4.dp)).pointerInput(Unit, detector), contentAlignment = Alignment.Center) {
            Icon(HoeIcons.chevronDown, "목록 다시 열기", modifier = Modifier.width(16.dp), tint = HoeColors.textTertiary)
        }
    }
}

// 장치 연결 화면: 연결 헤더, 공통 압력계 선택, 베어링별 게이지 격자.
@Composable
private fun SetupDevices(
    model: ShaftViewModel,
    access: BleAccess,
) {
    // Read once per composition; every control below that must not change devices during a running
    // session is disabled from this one value.
    val interactionLocked = model.sessionRunning()
    val devices = model.devices
    val scanning = devices.instruments.scanning
    // Keyed on Unit, so this runs once each time the devices tab enters composition. It scans
    // automatically only when BLE access is ready and no session is running; otherwise the user
    // must press the rescan button.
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
                    text = "전체 연결 해제",
                    onClick = model::disconnectAllDevices,
                    enabled = model.canDisconnectAll,
                )
                // The label switches while a scan is in progress, and the button stays disabled
                // until scanning ends, which prevents overlapping scans.
                HoeButton(if (scanning) "검색 중…" else "장치 다시 검색", onClick = { refreshDevices(access, model) }, icon = HoeIcons.refreshCw, enabled = !interactionLocked && !scanning)
            }
        }

        // Shown only when nothing is scanning and both module lists are empty, so it does not
        // flash during an ongoing scan.
        if (!scanning && devices.pressureModules.isEmpty() && devices.displacementModules.isEmpty()) {
            InfoBanner("검색된 장치가 없습니다. 다이얼 게이지는 BT ON(SIMPLE 프로필), 압력계는 RADIO ON 상태인지 확인한 뒤 「장치 다시 검색」을 눌러 주세요.")
        }

        // 1) 공통 압력계를 지정하는 영역.
        HoePanel(Modifier.fillMaxWidth()) {
            PanelHead("공통 압력계", sub = "압력계 모델은 연결 시 자동으로 확인합니다.")
            BoxWithConstraints(Modifier.fillMaxWidth().padding(20.dp)) {
                // Subtracting two 16dp gaps and dividing by three gives the width of one cell in
                // the three-column gauge grid below, so the select lines up with that grid. With
                // maxWidth 632dp, selectW is 200dp.
                val selectW = (maxWidth - 32.dp) / PRESSURE_HOLES
                // The placeholder entry comes first, followed by one entry per detected pressure
                // module, keyed by module id.
                val selectOptions = listOf(SelectOption("", "압력계 선택")) + devices.pressureModules.map { status ->
                    SelectOption(status.id, devices.pressureOptionLabel(status))
                }
                val mappedPressureId = devices.mappedPressureId
                Column(Modifier.width(selectW), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    HoeSelect(
                        selected = mappedPressureId,
                        options = selectOptions,
                        onSelect = model::changePressureModule,
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !interactionLocked,
                        fallbackLabel = if (selectOptions.any { it.value == mappedPressureId }) {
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
                // Bearings are reversed, then split into rows of three; five bearings give rows of
                // 3 and 2.
                aftToForward(model.bearings).chunked(3).forEach { bearingRow ->
                    Row(horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.Top) {
                        bearingRow.forEach { b ->
                            GaugeField(model, b, Modifier.weight(1f))
                        }
                        // Short rows are padded with empty weighted boxes, so a row of 2 still
                        // gives each gauge one third of the width.
                        repeat(3 - bearingRow.size) { Box(Modifier.weight(1f)) }
                    }
                }
            }
            // Computed on each composition; the reconnect button appears only while showReconnect
            // is true.
            val mappingStatus = model.mappingStatus()
            PanelFoot {
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                    StatusDot(mappingStatus.status.tone)
                    Text(mappingStatus.status.text, style = HoeType.s2, color = HoeColors.textHeading)
                }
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
    // When access is missing, rescanModules is handed to request as its callback, and the function
    // returns without scanning.
    if (!access.ready) {
        access.request(model::rescanModules)
        return
    }
    model.scanDevices()
}

/** BLE 사용이 준비되지 않았으면 요청하고, 준비됐으면 모든 장치를 다시 연결한다. */
private fun reconnectDevices(access: BleAccess, model: ShaftViewModel) {
    // Same access check as refreshDevices, but both branches end up at rescanModules.
    if (!access.ready) {
        access.request(model::rescanModules)
        return
    }
    model.rescanModules()
}

private const val PRESSURE_HOLES = 3      // 압력계 선택 칸 너비를 나누는 격자 칸 수

@Composable
private fun GaugeField(
    model: ShaftViewModel,
    bearing: Bearing,
    modifier: Modifier,
) {
    val devices = model.devices
    // Focus is owned by the view model through gaugeFocusBearingId, so at most one gauge field has
    // the focus border.
    val focused = model.gaugeFocusBearingId == bearing.id
    // When this row's gauge field is focused, wait one frame so the opened dropdown is laid out,
    // then bring the field into view.
    val cardRequester = remember { BringIntoViewRequester() }
    // Keying on scrollResetSignal as well as focused lets a new signal scroll the same focused
    // field into view again.
    LaunchedEffect(focused, model.scrollResetSignal) {
        if (!focused) return@LaunchedEffect
        // Suspends until the next frame before bringIntoView runs.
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
            add(SelectOption("", "디지털 게이지 지정"))
            devices.displacementModules.forEach { module ->
                val assigned = model.bearings.firstOrNull { it !== bearing && it.gaugeId == module.id }
                val status = devices.describe(module.id)
                // Assignment wins over detection: a module held by another bearing shows that
                // bearing's position even if it is in range; otherwise it shows RSSI when
                // detected, or the not-detected label.
                val suffix = when {
                    assigned != null -> "${assigned.position} 지정됨"
                    status.detected -> "RSSI ${status.rssiText}"
                    else -> "미감지"
                }
                // The third argument is assigned == null, so it differs only for modules already
                // held by another bearing.
                add(SelectOption(module.id, "${module.label} · $suffix", assigned == null))
            }
            // Connection toggle entry, shown only when the view model offers a label for it.
            model.gaugeConnectionToggleLabel(bearing)?.let { l ->
                add(SelectOption(TOGGLE_CONNECTION, l))
            }
        }
        HoeSelect(
            selected = bearing.gaugeId,
            options = options,
            onSelect = { if (it == TOGGLE_CONNECTION) model.toggleGaugeConnection(bearing) else model.assignGauge(bearing, it) },
            modifier = Modifier.fillMaxWidth(),
            enabled = !model.sessionRunning(),
            borderColorOverride = if (focused) HoeColors.borderFocus else null,
            // Fallback label, shown only when the stored gauge isn't among the current options.
            fallbackLabel = if (options.any { it.value == bearing.gaugeId }) null
                else "${devices.label(bearing.gaugeId)} · 미감지",
        )
        // The status line below the select comes from gaugeStateText for this bearing.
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
 * model.bearings is reversed here for both the shaft drawing and the gauge grid, keeping their
 * left-to-right order consistent.
 */
private fun aftToForward(bearings: List<Bearing>): List<Bearing> = bearings.reversed()

// Lays out the bearing nodes between the AFT and FWD ends of the shaft,
// inside a bordered panel.
@Composable
fun ShaftLayout(
    bearings: List<Bearing>,
    nodeHeight: Dp,
    node: @Composable (Bearing, slotWidth: Dp) -> Unit,
) {
    Column(
        Modifier
            .fillMaxWidth()
            .clip(HoeShapes.base)
            .background(HoeColors.bgSubtle)
            .border(1.dp, HoeColors.borderPanel, HoeShapes.base)
            .padding(start = 20.dp, top = 16.dp, end = 20.dp, bottom = 20.dp),
    ) {
        Row(Modifier.fillMaxWidth().padding(bottom = 12.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
            Text("AFT · 선미측", color = HoeColors.textTertiary, style = HoeType.b2)
            Text("FWD · 기관측", color = HoeColors.textTertiary, style = HoeType.b2)
        }
        BoxWithConstraints(
            Modifier.fillMaxWidth().heightIn(min = 64.dp),
            contentAlignment = Alignment.Center,
        ) {
            // Declared first inside the box, so it is drawn behind the row of ends and nodes,
            // inset 24dp on each side.
            Box(
                Modifier
                    .padding(horizontal = 24.dp)
                    .fillMaxWidth()
                    .height(10.dp)
                    .clip(RoundedCornerShape(50))
                    .background(HoePalette.Gray30),
            )
            // Width left for each bearing slot after both shaft ends and the gaps
            val available = (maxWidth - 52.dp * 2 - 12.dp * (bearings.size + 1))
                .div(bearings.size.coerceAtLeast(1))
                .coerceAtMost(150.dp)
            // With maxWidth 700dp and 4 bearings, each slot is (700 − 104 − 60) / 4 = 134dp; wider
            // results are capped at 150dp. An empty list divides by 1 instead of 0.
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                ShaftEnd("AFT")
                // key(bearing.id) ties each slot's remembered state, such as press or editor text,
                // to its bearing when bearings are reordered or removed.
                aftToForward(bearings).forEach { bearing ->
                    key(bearing.id) { node(bearing, available) }
                }
                ShaftEnd("FWD")
            }
        }
    }
}

@Composable
private fun ShaftEnd(text: String) {
    // Dark pill with inverse text marking one end of the shaft.
    Box(Modifier.height(32.dp).clip(HoeShapes.input).background(HoePalette.Gray70).padding(horizontal = 10.dp), contentAlignment = Alignment.Center) { Text(text, color = HoeColors.textInverse, style = HoeType.b2Bold) }
}

/**
 * Tappable bearing box; the background shows selection or press, and an optional status line is
 * drawn under the name.
 */
@Composable
fun BearingNode(
    name: String,
    selected: Boolean,
    width: Dp,
    minHeight: Dp,
    onClick: () -> Unit,
    onDoubleClick: (() -> Unit)? = null,
    status: ToneText? = null,
) {
    // True only while a pointer is held down on the node, so pressing gives visual feedback.
    var pressed by remember { mutableStateOf(false) }
    // Selection takes precedence, so a selected node keeps its selected color while pressed.
    val background = when {
        selected -> HoeColors.selected
        pressed -> HoeColors.bgPressed
        else -> HoePalette.Gray0
    }
    Column(
        Modifier
            .width(width)
            .heightIn(min = minHeight)
            .clip(HoeShapes.base)
            .background(background)
            .border(if (selected) 2.dp else 1.dp, if (selected) HoeColors.brand else HoeColors.borderInput, HoeShapes.base)
            // Restart gesture detection when double-click support is switched on or off
            .pointerInput(onDoubleClick != null) {
                // When onDoubleTap is supplied, detectTapGestures delays onTap until the
                // double-tap timeout passes, so single taps on renamable nodes respond a little
                // later.
                detectTapGestures(
                    onDoubleTap = if (onDoubleClick != null) { { _: Offset -> onDoubleClick() } } else null,
                    onPress = {
                        pressed = true
                        tryAwaitRelease()
                        pressed = false
                    },
                    onTap = { onClick() },
                )
            }
            .padding(horizontal = 10.dp, vertical = 6.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(name, color = if (selected) HoeColors.brandText else HoeColors.textPrimary, textAlign = TextAlign.Center, style = HoeType.style(14f, if (selected) FontWeight.Bold else FontWeight.Medium, 1.3f))
        // The status line appears only when a status is given; the BAD tone switches its text to
        // the error color and bold.
        if (status != null) { Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.CenterVertically) { Box(Modifier.width(6.dp).height(6.dp).clip(RoundedCornerShape(50)).background(toneColor(status.tone))); Text(status.text, color = if (status.tone == Tone.BAD) HoeColors.statusError else HoeColors.textSecondary, style = HoeType.style(12f, if (status.tone == Tone.BAD) FontWeight.Bold else FontWeight.Normal)) } }
    }
}

@Composable
private fun BearingNameEditor(
    bearing: Bearing,
    width: Dp,
    onFinish: (String) -> Unit
) {
    // Initialized once with the whole name selected, so the first keystroke replaces the old name.
    var text by remember {
        mutableStateOf(
            TextFieldValue(
                text = bearing.position,
                selection = TextRange(0, bearing.position.length)
            )
        )
    }
    val focusRequester = remember { FocusRequester() }
    // Remembers the previous focus state, so only a change from focused to unfocused commits the
    // name, and the initial unfocused callback is ignored.
    var focused by remember { mutableStateOf(false) }

    // Focuses the editor when it appears; runCatching absorbs a failure if the requester is not
    // yet attached.
    LaunchedEffect(Unit) {
        runCatching { focusRequester.requestFocus() }
    }

    // Pressing Done on the keyboard passes the current text to onFinish.
    BasicTextField(
        value = text,
        onValueChange = { text = it },
        textStyle = HoeType.b1.copy(
            color = HoeColors.textPrimary,
            textAlign = TextAlign.Center
        ),
        singleLine = true,
        cursorBrush = SolidColor(HoeColors.brand),
        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
        keyboardActions = KeyboardActions(onDone = { onFinish(text.text) }),
        modifier = Modifier
            .width(width)
            .heightIn(min = 56.dp)
            .focusRequester(focusRequester)
            .onFocusChanged { state ->
                // Commit the name once the field loses focus after having held it
                if (focused && !state.isFocused) onFinish(text.text)
                // Updated after the check, so the comparison above always sees the previous state.
                focused = state.isFocused
            },
        decorationBox = { innerTextField ->
            Box(
                modifier = Modifier
                    .width(width)
                    .heightIn(min = 56.dp)
                    .clip(HoeShapes.input)
                    .background(HoePalette.Gray0)
                    .border(1.dp, HoeColors.borderFocus, HoeShapes.input)
                    .padding(6.dp),
                contentAlignment = Alignment.Center
            ) {
                // The decoration must call innerTextField for the editable text to appear inside
                // the bordered box.
                innerTextField()
            }
        }
    )
}
