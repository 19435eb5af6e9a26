/*
 * Builds the bearing selection screen: a headline whose button starts the chosen bearing, a panel
 * of bearing nodes, a panel of hydraulic jack and judgement inputs, and a collapsible gauge offset
 * section. ShaftViewModel holds all the state. Each composable reads view model properties and
 * hands edits back through its methods or writable properties, so no state is kept in this file
 * apart from the caret animation. The judgement inputs switch between a min/max range form and a
 * target-with-tolerance form, depending on whether the selected bearing is absolute. The offset
 * editor appears only while the section is expanded and a bearing is selected.
 */
package com.dralaren.shaftreaction.ui.screens

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex

import com.dralaren.shaftreaction.shaft.PressureUnit
import com.dralaren.shaftreaction.theme.HoeColors
import com.dralaren.shaftreaction.theme.HoePalette
import com.dralaren.shaftreaction.theme.HoeType
import com.dralaren.shaftreaction.ui.app.RamType
import com.dralaren.shaftreaction.ui.app.ShaftViewModel
import com.dralaren.shaftreaction.ui.components.Affix
import com.dralaren.shaftreaction.ui.components.ButtonKind
import com.dralaren.shaftreaction.ui.components.Field
import com.dralaren.shaftreaction.ui.components.FieldError
import com.dralaren.shaftreaction.ui.components.Gap
import com.dralaren.shaftreaction.ui.components.Headline
import com.dralaren.shaftreaction.ui.components.HoeButton
import com.dralaren.shaftreaction.ui.components.HoeInput
import com.dralaren.shaftreaction.ui.components.HoePanel
import com.dralaren.shaftreaction.ui.components.HoeSelect
import com.dralaren.shaftreaction.ui.components.InputState
import com.dralaren.shaftreaction.ui.components.PanelHead
import com.dralaren.shaftreaction.ui.components.SelectOption
import com.dralaren.shaftreaction.ui.components.plainClick
import com.dralaren.shaftreaction.ui.components.startLine
import com.dralaren.shaftreaction.ui.components.topLine

/**
 * Entry composable: hands the view model and its content to ScreenColumn. The content is the
 * headline, a 12dp gap, then the three sections stacked 12dp apart.
 */
@Composable
fun BearingSelectScreen(viewModel: ShaftViewModel) = ScreenColumn(viewModel) {
    // The headline button is always enabled here, so startSelectedBearing alone decides whether
    // moving on is allowed and what happens when nothing is pending.
    Headline(
        title = "측정 베어링 선택",
        sub = "베어링 선택 → 유압 잭·판정 조건 입력 → 측정·분석으로 이동",
        rightSlot = {
            HoeButton(
                text = "선택 베어링으로 이동",
                onClick = viewModel::startSelectedBearing,
                kind = ButtonKind.FILL,
                height = 48.dp,
            )
        },
    )
    Gap(12.dp)
    Column(verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.Start) {
        HoePanel(modifier = Modifier.fillMaxWidth()) {
            PanelHead(
                title = "베어링",
                sub = "측정할 베어링을 누르세요. 게이지 연결 상태가 함께 표시됩니다.",
            )
            // A node's highlight follows pendingBearingId, while ConditionsPanel and GaugeOffset
            // read selectedBearing. These are separate view model values, so the highlighted node
            // and the bearing shown in the conditions panel can differ.
            Column(modifier = Modifier.padding(20.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                // The layout hands each node its width; nodeHeight and the node's minHeight are
                // both 56.dp.
                ShaftLayout(bearings = viewModel.bearings, nodeHeight = 56.dp) { bearing, width ->
                    BearingNode(
                        name = bearing.position,
                        selected = bearing.id == viewModel.pendingBearingId,
                        width = width,
                        minHeight = 56.dp,
                        status = viewModel.bearingChoiceState(bearing),
                        onClick = { viewModel.selectMeasurementBearing(bearing) },
                    )
                }
                // Bearings of the active test whose analysis has been saved
                val savedBearings = viewModel.sessions
                    .filter { it.testKey == viewModel.activeTest.key && it.analysisResult.finalApplied }
                    .map { it.bearingName }
                    .distinct()
                // Because of distinct, several saved sessions of one bearing are named once. For
                // example, sessions named B1, B1 and B2 produce "저장 완료: B1, B2". An empty list
                // selects the general note instead.
                Guidance(
                    if (savedBearings.isEmpty()) {
                        "이전 베어링에서 저장한 측정·분석 이력은 다음 베어링을 시작해도 유지됩니다. 저장하지 않은 분석 결과가 있으면 전환 전에 확인합니다."
                    } else {
                        "저장 완료: ${savedBearings.joinToString(", ")}. 다른 베어링을 측정·저장해도 이 기록은 유지됩니다. 저장 전 분석 결과가 있으면 전환 전에 확인합니다."
                    },
                )
            }
        }
        // ConditionsPanel and GaugeOffset take the whole view model and read selectedBearing
        // themselves, rather than receiving it from this screen.
        ConditionsPanel(viewModel)
        GaugeOffset(viewModel)
    }
}

/**
 * Hint row: a 16dp circled "i" badge followed by tertiary-coloured text, with the two aligned to
 * the top.
 */
@Composable
private fun Guidance(text: String) = Row(
    modifier = Modifier.padding(top = 12.dp),
    horizontalArrangement = Arrangement.spacedBy(6.dp),
    verticalAlignment = Alignment.Top,
) {
    // The row aligns to the top, so the 1dp top padding moves the badge down toward the first text
    // line instead of letting it sit flush with the top edge.
    Box(modifier = Modifier.padding(top = 1.dp).size(16.dp).border(1.dp, HoePalette.Gray50, CircleShape), contentAlignment = Alignment.Center) {
        Text("i", color = HoeColors.textTertiary, style = HoeType.style(11f, FontWeight.Bold, 1f))
    }
    Text(text, color = HoeColors.textTertiary, style = HoeType.b2)
}

/**
 * Splits its width 5:7 between the jack inputs and the judgement inputs. With no bearing selected,
 * the header shows a dash and the judgement side falls back to the target form with a tolerance of
 * 5.
 */
@Composable
private fun ConditionsPanel(model: ShaftViewModel) {
    val bearing = model.selectedBearing
    HoePanel(Modifier.fillMaxWidth()) {
        PanelHead(
            title = "유압 잭 · 판정 조건",
            rightSlot = {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Bottom) {
                    // alignByBaseline lines up the small label and the large h1 position text on a
                    // shared baseline, despite their different styles.
                    Text("선택된 베어링", modifier = Modifier.alignByBaseline(), color = HoeColors.textTertiary, style = HoeType.b2)
                    Text(bearing?.position ?: "—", modifier = Modifier.alignByBaseline(), color = HoeColors.textHeading, style = HoeType.h1)
                }
            },
        )
        // IntrinsicSize.Min makes the row as tall as its taller column. That gives the right
        // column's fillMaxHeight a bounded height to fill, so its startLine spans the whole row.
        Row(modifier = Modifier.fillMaxWidth().height(IntrinsicSize.Min), verticalAlignment = Alignment.Top) {
            Column(Modifier.weight(5f).padding(start = 20.dp, top = 16.dp, end = 20.dp, bottom = 20.dp)) {
                GroupTitle("유압 잭")
                Row(horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.Top) {
                    Field("잭 종류", modifier = Modifier.weight(1f)) {
                        // customRamVisible chooses between a free-text field bound to
                        // customRamText and the enum select. Pressing Return in the text field
                        // calls closeCustomRam, and picks from the select go through
                        // changeRamType.
                        if (model.customRamVisible) {
                            CustomSelectInput(
                                value = model.customRamText,
                                onValueChange = { model.customRamText = it },
                                placeholder = "잭 종류를 입력하세요",
                                onReturn = model::closeCustomRam,
                            )
                        } else {
                            // Options list every RamType entry in declaration order, each labelled
                            // by its label property.
                            HoeSelect(
                                selected = model.ramType,
                                options = RamType.entries.map { SelectOption(it, it.label) },
                                onSelect = model::changeRamType,
                                modifier = Modifier.fillMaxWidth(),
                            )
                        }
                    }
                    Field("RAM AREA", modifier = Modifier.weight(1f)) {
                        // Raw text goes straight to onAreaInput, and any parsing happens there.
                        // The cm² suffix is display only.
                        HoeInput(
                            value = model.effectiveAreaText,
                            onValueChange = model::onAreaInput,
                            modifier = Modifier.fillMaxWidth(),
                            mono = true,
                            suffix = Affix("cm²", 64.dp),
                        )
                    }
                    Field("압력 단위", modifier = Modifier.weight(1f)) {
                        // Options list every PressureUnit entry, labelled by optionLabel. The
                        // choice goes to changePressureUnit.
                        HoeSelect(
                            selected = model.pressureUnit,
                            options = PressureUnit.entries.map { SelectOption(it, it.optionLabel) },
                            onSelect = model::changePressureUnit,
                            modifier = Modifier.fillMaxWidth(),
                        )
                    }
                }
            }
            Column(Modifier.weight(7f).fillMaxHeight().startLine().padding(start = 20.dp, top = 16.dp, end = 20.dp, bottom = 20.dp)) {
                GroupTitle("판정 조건")
                // A null bearing makes this comparison false, so the range form appears only for a
                // selected bearing whose isAbsolute is true.
                if (bearing?.isAbsolute == true) {
                    // Range form: factor, then minimum and maximum allowed reaction in tonnes, at
                    // equal weight.
                    Row(horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.Top) {
                        FactorField(model, Modifier.weight(1f))
                        Field("허용 반력 최소값", modifier = Modifier.weight(1f)) {
                            // Both range fields share rangeInvalid, so a bad pair marks both
                            // fields at once. The boolean passed to onRangeInput says which bound
                            // changed: true for the minimum.
                            HoeInput(
                                value = model.minText,
                                onValueChange = { model.onRangeInput(true, it) },
                                modifier = Modifier.fillMaxWidth(),
                                placeholder = "최소값 입력",
                                invalid = model.rangeInvalid,
                                mono = true,
                                suffix = Affix("톤(tf)", 64.dp),
                            )
                        }
                        // Same input as the minimum, but onRangeInput receives false so the text
                        // is stored as the maximum.
                        Field("허용 반력 최대값", modifier = Modifier.weight(1f)) {
                            HoeInput(
                                value = model.maxText,
                                onValueChange = { model.onRangeInput(false, it) },
                                modifier = Modifier.fillMaxWidth(),
                                placeholder = "최대값 입력",
                                invalid = model.rangeInvalid,
                                mono = true,
                                suffix = Affix("톤(tf)", 64.dp),
                            )
                        }
                    }
                    // The two bounds get one error message, read from the "range" key and placed
                    // below the whole row rather than under either field.
                    FieldError(model.notices.fieldErrors["range"], Modifier.padding(top = 8.dp))
                } else {
                    // Target form: factor, target reaction, tolerance and the fixed criterion,
                    // weighted 1 : 1 : 0.9 : 1.25.
                    Row(horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.Top) {
                        FactorField(model, Modifier.weight(1f))
                        Field("목표 반력", modifier = Modifier.weight(1f), required = true) {
                            // The target is marked required. Its text goes to onTargetInput, and
                            // targetInvalid plus the "target" error key report problems inside
                            // this field.
                            HoeInput(
                                value = model.targetText,
                                onValueChange = model::onTargetInput,
                                modifier = Modifier.fillMaxWidth(),
                                placeholder = "톤수 입력",
                                invalid = model.targetInvalid,
                                mono = true,
                                suffix = Affix("톤(tf)", 64.dp),
                            )
                            FieldError(model.notices.fieldErrors["target"])
                        }
                        Field("베어링별 허용오차", modifier = Modifier.weight(0.9f)) {
                            // The fixed 44dp row height gives AffixLabel's fillMaxHeight a
                            // definite size, so the "±" and "%" labels match the select's height.
                            Row(modifier = Modifier.height(44.dp), verticalAlignment = Alignment.Top) {
                                AffixLabel("±", start = true)
                                // Offers 5 to 30 in steps of 5 and shows 5 when no bearing is
                                // selected. The select has square corners so it joins the rounded
                                // outer corners of the two labels.
                                HoeSelect(
                                    selected = bearing?.tolerance ?: 5,
                                    options = listOf(5, 10, 15, 20, 25, 30).map { SelectOption(it, it.toString()) },
                                    onSelect = model::onToleranceChange,
                                    modifier = Modifier.weight(1f),
                                    shape = RoundedCornerShape(0.dp),
                                    textPadding = 10.dp,
                                    chevronTrailing = 8.dp,
                                    sliceHorizontalPadding = 2.dp,
                                )
                                AffixLabel("%", start = false)
                            }
                        }
                        // The label embeds the current tolerance, so a tolerance of 10 reads "100%
                        // ± 10% 이내 OK". The select is disabled and its onSelect does nothing.
                        Field("판정 기준", modifier = Modifier.weight(1.25f)) {
                            // Single fixed criterion, shown for information only
                            HoeSelect(
                                selected = "lte",
                                options = listOf(SelectOption("lte", "100% ± ${bearing?.tolerance ?: 5}% 이내 OK")),
                                onSelect = { Unit },
                                modifier = Modifier.fillMaxWidth(),
                                enabled = false,
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Both judgement forms share this factor field, which puts Factor first in either form. Its error
 * is read from the "factor" key.
 */
@Composable
private fun FactorField(model: ShaftViewModel, modifier: Modifier) = Field("Factor", modifier = modifier, required = true) {
    HoeInput(
        value = model.factorText,
        onValueChange = model::onFactorInput,
        modifier = Modifier.fillMaxWidth(),
        placeholder = "예: 1.0",
        invalid = model.factorInvalid,
        mono = true,
    )
    FieldError(model.notices.fieldErrors["factor"])
}

/**
 * Draws a bordered side label for the tolerance control. start = true rounds the left corners and
 * false rounds the right, so two labels with a square-cornered select between them look like one
 * rounded control.
 */
@Composable
private fun AffixLabel(text: String, start: Boolean) {
    val shape = if (start) RoundedCornerShape(topStart = 4.dp, bottomStart = 4.dp) else RoundedCornerShape(topEnd = 4.dp, bottomEnd = 4.dp)
    // The trailing label keeps at least 36dp of width, and the leading label has no minimum.
    // fillMaxHeight takes the height of the enclosing 44dp row.
    Box(
        Modifier
            .fillMaxHeight()
            .widthIn(min = if (start) 0.dp else 36.dp)
            .border(1.dp, HoeColors.borderInput, shape)
            .padding(horizontal = 10.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(text, color = HoeColors.textTertiary, style = HoeType.b1)
    }
}

/**
 * Small secondary-coloured heading placed above each input group, with 12dp of space below it.
 */
@Composable
private fun GroupTitle(text: String) = Text(text, modifier = Modifier.padding(bottom = 12.dp), color = HoeColors.textSecondary, style = HoeType.s2)

/**
 * Collapsible section for the selected bearing's gauge display offset. The header toggles
 * gaugeOffsetOpen, and the body offers a direction pair, a magnitude input and a sign prefix.
 */
@Composable
private fun GaugeOffset(model: ShaftViewModel) {
    val open = model.gaugeOffsetOpen
    val bearing = model.selectedBearing
    Column(modifier = Modifier.fillMaxWidth().topLine(HoeColors.borderDefault)) {
        // Animates the caret between 0° and 90° whenever open changes, rather than snapping to the
        // new angle.
        val rotation by animateFloatAsState(if (open) 90f else 0f, label = "toggle")
        // The click writes the negation of the open value read during this composition, and a
        // later recomposition picks up the new value.
        Row(
            modifier = Modifier.heightIn(min = 44.dp).plainClick { model.gaugeOffsetOpen = !open }.padding(end = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The caret and the title share this colour, and open also makes the title bold, so
            // both mark the expanded state.
            val color = if (open) HoeColors.textHeading else HoeColors.textSecondary
            // Right-pointing caret, rotated downwards while expanded
            Canvas(Modifier.size(7.dp, 10.dp).rotate(rotation)) {
                drawPath(Path().apply {
                    // Triangle with corners (0,0), (w, h/2) and (0,h). On the 7×10dp canvas its
                    // tip sits at mid-height on the right edge, and the 90° clockwise rotation
                    // turns it to point down.
                    moveTo(0f, 0f); lineTo(size.width, size.height / 2f); lineTo(0f, size.height); close()
                }, color = color)
            }
            Text("고급 · 게이지 표시 보정", color = color, style = HoeType.b1.copy(fontWeight = if (open) FontWeight.Bold else FontWeight.Medium))
        }
        // Both conditions are needed, so with no bearing selected the header still toggles but no
        // body is shown.
        if (open && bearing != null) {
            val gaugeLabel = model.devices.label(bearing.gaugeId)
            // connected is true exactly when the gauge label is non-empty. It drives the caption,
            // the placeholder, the button highlight and the sign prefix.
            val connected = gaugeLabel.isNotEmpty()
            Column(modifier = Modifier.padding(top = 4.dp, bottom = 8.dp), verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
                Text(
                    if (connected) "${bearing.position} · 디지털 게이지 $gaugeLabel" else "${bearing.position} · 디지털 게이지 미지정 — 장치 설정에서 먼저 지정해 주세요.",
                    color = HoeColors.textSecondary,
                    style = HoeType.b1,
                )
                Field("선택 베어링 변위 오프셋") {
                    // gaugeOffsetEditable alone gates both direction buttons and the input state.
                    // connected only affects how they look.
                    val canEdit = model.gaugeOffsetEditable
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                            // Pairs direction −1 and +1 with their labels. A button shows as
                            // selected only when a gauge is connected and its direction equals
                            // offsetDirection.
                            listOf(-1 to "− 빼기", 1 to "+ 더하기").forEachIndexed { index, (direction, label) ->
                                HoeButton(
                                    text = label,
                                    onClick = { model.applyGaugeOffset(direction) },
                                    enabled = canEdit,
                                    textStyle = HoeType.btn2,
                                    selected = connected && model.offsetDirection == direction,
                                    shape = if (index == 0) RoundedCornerShape(topStart = 4.dp, bottomStart = 4.dp) else RoundedCornerShape(topEnd = 4.dp, bottomEnd = 4.dp),
                                    modifier = Modifier
                                        .widthIn(min = 88.dp)
                                        .then(if (index == 1) Modifier.offset(x = (-1).dp) else Modifier)
                                        .zIndex(if (model.offsetDirection == direction) 1f else 0f),
                                )
                            }
                        }
                        // The 160dp box stacks the sign text over the input. The input's 28dp
                        // horizontal padding leaves room for the sign, which is placed 12dp from
                        // the start.
                        Box(modifier = Modifier.width(160.dp), contentAlignment = Alignment.TopStart) {
                            HoeInput(
                                value = model.offsetText,
                                onValueChange = { model.offsetText = it },
                                modifier = Modifier.fillMaxWidth(),
                                placeholder = if (connected) "0" else "게이지 지정 후 입력",
                                state = if (canEdit) InputState.NORMAL else InputState.DISABLED,
                                mono = true,
                                onReturn = { model.applyGaugeOffset() },
                                suffix = Affix("mm", 56.dp),
                                horizontalPadding = 28.dp,
                            )
                            // Any negative offsetDirection shows "−", and zero or a positive value
                            // shows "+". The sign uses the disabled colour when editing is not
                            // allowed.
                            if (connected) Text(
                                if (model.offsetDirection < 0) "−" else "+",
                                color = if (canEdit) HoeColors.brandText else HoeColors.textDisabled,
                                style = HoeType.b1.copy(fontWeight = FontWeight.Bold),
                                modifier = Modifier.align(Alignment.CenterStart).padding(start = 12.dp),
                            )
                        }
                    }
                }
                // The caption explains choosing the direction and describes the zero-keeping and
                // negative-to-zero display rules. This composable applies neither rule itself.
                Text(
                    "방향(− 빼기 / + 더하기)을 고르고 보정할 크기를 입력하세요. 원본이 0이면 0을 유지하며, 보정한 측정값이 음수면 0으로 표시합니다.",
                    color = HoeColors.textTertiary,
                    style = HoeType.b2,
                )
            }
        }
    }
}
