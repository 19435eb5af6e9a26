package com.dralaren.shaftreaction.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.coerceAtLeast
import androidx.compose.ui.unit.dp
import com.dralaren.shaftreaction.theme.HoeColors
import com.dralaren.shaftreaction.theme.HoeType
import com.dralaren.shaftreaction.ui.app.Bearing
import com.dralaren.shaftreaction.ui.app.ShaftViewModel
import com.dralaren.shaftreaction.ui.app.ShipType
import com.dralaren.shaftreaction.ui.components.Field
import com.dralaren.shaftreaction.ui.components.FieldLabel
import com.dralaren.shaftreaction.ui.components.HoeButton
import com.dralaren.shaftreaction.ui.components.HoeInput
import com.dralaren.shaftreaction.ui.components.HoePanel
import com.dralaren.shaftreaction.ui.components.HoeSelect
import com.dralaren.shaftreaction.ui.components.PanelHead
import com.dralaren.shaftreaction.ui.components.SelectOption

@Composable
fun SetupScreen(model: ShaftViewModel) {
    val errorMessage = model.setupErrorMessage

    // While loading, the spinner replaces the whole screen and nothing below is composed, so none
    // of the inputs can be edited or resubmitted mid-run.
    if (model.isLoading) {
        LoadingState(
            modifier = Modifier.fillMaxSize(),
            message = "입력값을 검증하고 처리를 준비하고 있습니다"
        )
        return
    }

    Row(
        modifier = Modifier
            .fillMaxSize()
            .background(HoeColors.bgBase)
            .verticalScroll(rememberScrollState())
            .padding(32.dp),
        horizontalArrangement = Arrangement.spacedBy(32.dp),
        verticalAlignment = Alignment.Top
    ) {
        // Row measures SetupConditions at its own content width first, and this weighted column
        // then takes whatever width is left over. Giving SetupConditions a weight too would change
        // that split.
        Column(
            modifier = Modifier
                .weight(1f)
                .padding(end = 20.dp),
            verticalArrangement = Arrangement.spacedBy(20.dp)
        ) {
            HeroPanel()
            if (errorMessage != null) {
                HoePanel(
                    modifier = Modifier.fillMaxWidth(),
                    borderColor = HoeColors.borderDanger
                ) {
                    PanelHead(
                        titleKo = "처리를 완료하지 못했습니다",
                        titleEn = null,
                        mono = null,
                        helpText = null
                    )
                    Column(
                        modifier = Modifier.padding(16.dp),
                        verticalArrangement = Arrangement.spacedBy(12.dp)
                    ) {
                        Text(
                            text = errorMessage,
                            color = HoeColors.danger,
                            style = HoeType.b2
                        )
                        // The button only writes null to model.errorMessage. It does not reset any
                        // of the inputs.
                        HoeButton(
                            text = "초기 화면으로 돌아가기",
                            onClick = { model.errorMessage = null },
                            variant = ButtonVariant.Secondary,
                            dense = true
                        )
                    }
                }
            }
        }

        // This has no weight, so its width is decided by its content before the left column is
        // sized.
        SetupConditions(model = model)
    }
}

@Composable
private fun SetupConditions(model: ShaftViewModel) {
    Column(
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        HoePanel(modifier = Modifier.fillMaxWidth()) {
            PanelHead(
                titleKo = "기본 정보"
            )
            Row(
                modifier = Modifier.padding(20.dp),
                horizontalArrangement = Arrangement.spacedBy(16.dp),
                verticalAlignment = Alignment.Top
            ) {
                Field(
                    label = "Test ID",
                    modifier = Modifier.weight(1f)
                ) {
                    // Pressing Enter in any text field on this screen calls startProcessing
                    // directly, so no field has its own submit step.
                    HoeInput(
                        value = model.testIdText,
                        onValueChange = { model.testIdText = it },
                        onReturn = { model.startProcessing() },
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
                        onReturn = { model.startProcessing() },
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
                        onReturn = { model.startProcessing() },
                        modifier = Modifier.fillMaxWidth()
                    )
                }
                Field(
                    label = "선종 / 베어링 구성",
                    modifier = Modifier.weight(1f)
                ) {
                    // When the custom entry is visible, it takes the dropdown's place in the same
                    // slot. Only one of the two is ever composed.
                    if (model.customShipVisible) {
                        CustomSelectInput(
                            text = model.customShipText,
                            onTextChange = { model.customShipText = it },
                            placeholder = "선종명을 입력하세요",
                            onReturn = { model.startProcessing() }
                        )
                    } else {
                        HoeSelect(
                            selectedValue = model.shipType,
                            options = ShipType.entries.map {
                                SelectOption(value = it, label = it.label)
                            },
                            onSelect = { model.onSelectShipType(it) },
                            modifier = Modifier.fillMaxWidth()
                        )
                    }
                }
            }
        }

        HoePanel(modifier = Modifier.fillMaxWidth()) {
            PanelHead(
                titleKo = "베어링 구성",
                helpText = "베어링을 두 번 누르면 이름을 바꿀 수 있습니다."
            )
            Column(
                modifier = Modifier.padding(20.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // ShaftLayout decides each bearing's width, never below 56dp, and passes it to the
                // slot lambda. Node and editor both size themselves from that value.
                ShaftLayout(
                    bearings = model.bearings,
                    minWidth = 56.dp
                ) { bearing, width ->
                    val selected = bearing.id == model.setupSelectedId
                    // The bearing being renamed shows an editor instead of its node. Any other
                    // bearing keeps its normal node.
                    if (model.renamingBearingId == bearing.id) {
                        BearingNameEditor(
                            bearing = bearing,
                            width = width,
                            onRename = { model.renameBearing(bearing, it) }
                        )
                    } else {
                        // A double click selects the bearing before entering rename mode, so the
                        // move and remove buttons act on the bearing being renamed.
                        BearingNode(
                            position = bearing.position,
                            selected = selected,
                            width = width,
                            height = 56.dp,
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
                        // The filter allows an empty string or "00" through, so values from blank
                        // to 99 reach the model unchanged.
                        HoeInput(
                            value = model.bearingCountText,
                            onValueChange = { input ->
                                // Digits only, at most two of them
                                model.bearingCountText = input.filter(Char::isDigit).take(2)
                            },
                            onReturn = { model.startProcessing() },
                            modifier = Modifier.width(88.dp),
                            monospace = true,
                            alignment = TextAlign.End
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
                        // The flag is true for this left-hand button and false for the right-hand
                        // one. Swapping them reverses the direction of the buttons.
                        HoeButton(
                            text = "← 선미측 이동",
                            onClick = { model.moveSetupBearing(true) },
                            modifier = Modifier.widthIn(min = 128.dp)
                        )
                        HoeButton(
                            text = "기관측 이동 →",
                            onClick = { model.moveSetupBearing(false) },
                            modifier = Modifier.widthIn(min = 128.dp)
                        )
                        // Remove acts on whichever bearing is currently selected, and it takes no
                        // argument.
                        RemoveButton(onClick = { model.removeSetupBearing() })
                    }
                }
            }
        }
    }
}

@Composable
private fun BearingNameEditor(bearing: Bearing, width: Dp, onRename: (String) -> Unit) {
    // The draft is keyed by bearing.id, so switching the editor to another bearing starts again
    // from that bearing's current position text instead of keeping the old draft.
    var draft by remember(bearing.id) { mutableStateOf(bearing.position) }
    // Every keystroke is pushed to the model through onRename, so the model already holds the
    // edited name before Enter is pressed. Enter only sends the same draft again.
    HoeInput(
        value = draft,
        onValueChange = {
            draft = it
            onRename(it)
        },
        onReturn = { onRename(draft) },
        modifier = Modifier
            .width(width.coerceAtLeast(72.dp))
            .height(56.dp),
        dense = true,
        alignment = TextAlign.Center
    )
}
