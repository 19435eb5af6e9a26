/*
 * Holds the form controls shared by the screens. A text input wraps BasicTextField with its own
 * border, background, placeholder and unit suffix. A select opens a DropdownMenu under an anchor
 * row. Smaller pieces stack a label over content, show an error line, and move focus when asked.
 * Border colours are recomputed each composition from the enabled, invalid, focus or menu-open
 * state. Callers own every value and receive changes only through callbacks.
 */
package com.dralaren.shaftreaction.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.dralaren.shaftreaction.theme.HoeColors
import com.dralaren.shaftreaction.theme.HoeDimens
import com.dralaren.shaftreaction.theme.HoePalette
import com.dralaren.shaftreaction.theme.HoeShapes
import com.dralaren.shaftreaction.theme.HoeType

/**
 * 한 줄(또는 여러 줄) 입력칸. state 가 편집 가능/읽기 전용/비활성을 정하고, invalid 면 오류 테두리.
 * 한 줄 입력에서 Enter(완료)는 onReturn. suffix 는 칸 오른쪽에 붙는 단위 라벨.
 */
@Composable
fun HoeInput(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    placeholder: String? = null,
    state: InputState = InputState.NORMAL,
    invalid: Boolean = false,
    mono: Boolean = false,
    suffix: Affix? = null,
    onReturn: (() -> Unit)? = null,
    singleLine: Boolean = true,
    minHeight: Dp = HoeDimens.InputHeight,
    textAlign: TextAlign = TextAlign.Start,
    shape: Shape = HoeShapes.input,
    horizontalPadding: Dp = HoeDimens.Space3,
    focusRequester: FocusRequester? = null,
) {
    // Set from onFocusChanged and used only to pick the border colour.
    var focused by remember { mutableStateOf(false) }
    val enabled = state != InputState.DISABLED
    // Priority is disabled, then invalid, then focus. A read-only field never gets the focus
    // border, even when focused.
    val border = when {
        !enabled -> HoeColors.borderDisabled
        invalid -> HoeColors.statusError
        focused && state == InputState.NORMAL -> HoeColors.borderFocus
        else -> HoeColors.borderInput
    }
    // mono merges the numeric style into b1; the colour and alignment are then applied on top.
    val style = (if (mono) HoeType.b1.merge(HoeType.numeric) else HoeType.b1)
        .copy(color = if (enabled) HoeColors.textPrimary else HoeColors.textDisabled, textAlign = textAlign)
    // focusRequester is attached only when given, so callers without one add no modifier.
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier
            .then(if (focusRequester != null) Modifier.focusRequester(focusRequester) else Modifier)
            .onFocusChanged { focused = it.isFocused },
        enabled = enabled,
        readOnly = state == InputState.READONLY,
        textStyle = style,
        singleLine = singleLine,
        keyboardOptions = KeyboardOptions(imeAction = if (singleLine) ImeAction.Done else ImeAction.Default),
        keyboardActions = KeyboardActions(onDone = { onReturn?.invoke() }),
        cursorBrush = SolidColor(HoeColors.brand),
        decorationBox = { inner ->
            Row(
                Modifier
                    .heightIn(min = minHeight)
                    .background(if (state == InputState.NORMAL) HoePalette.Gray0 else HoeColors.bgSubtle, shape)
                    .border(1.dp, border, shape),
                verticalAlignment = if (singleLine) Alignment.CenterVertically else Alignment.Top,
            ) {
                // propagateMinConstraints gives the placeholder and the inner field the same
                // minimum size, so the placeholder sits where the text would. It is drawn first
                // and only while value is empty.
                Box(Modifier.weight(1f).padding(horizontal = horizontalPadding, vertical = 10.dp), propagateMinConstraints = true) {
                    if (value.isEmpty() && placeholder != null) {
                        Text(placeholder, Modifier.fillMaxWidth(), style = style.copy(color = HoeColors.textPlaceholder), maxLines = if (singleLine) 1 else Int.MAX_VALUE, overflow = TextOverflow.Ellipsis)
                    }
                    inner()
                }
                if (suffix != null) {
                    // minHeight minus 2dp leaves room for the 1dp border above and below.
                    // startLine is given the current border colour, so the divider matches the
                    // frame.
                    Box(
                        Modifier.widthIn(min = suffix.minWidth).heightIn(min = minHeight - 2.dp).startLine(border).padding(horizontal = HoeDimens.Space2),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(suffix.text, color = HoeColors.textTertiary, style = HoeType.b1, maxLines = 1)
                    }
                }
            }
        },
    )
}

/**
 * 드롭다운 선택. 누르면 목록이 열리고, 고른 값을 onSelect 로 넘긴 뒤 닫힌다(같은 값도 넘긴다).
 * enabled=false 인 항목은 고를 수 없다. 현재 값이 목록에 없으면 fallbackLabel 을 보인다.
 */
@Composable
fun <T> HoeSelect(
    selected: T,
    options: List<SelectOption<T>>,
    onSelect: (T) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    shape: Shape = HoeShapes.input,
    textPadding: Dp = HoeDimens.Space3,
    chevronTrailing: Dp = HoeDimens.Space3,
    sliceHorizontalPadding: Dp = HoeDimens.Space3,
    borderColorOverride: Color? = null,
    fallbackLabel: String? = null,
) {
    var open by remember { mutableStateOf(false) }
    // Anchor row width in pixels, from onSizeChanged, used so the menu is at least as wide as the
    // field.
    var widthPx by remember { mutableIntStateOf(0) }
    // The label is that of the first option equal to selected. With no match it is fallbackLabel,
    // or an empty string when that is null too.
    val label = options.firstOrNull { it.value == selected }?.label ?: fallbackLabel.orEmpty()
    // An override colour wins over every state, disabled included.
    val border = borderColorOverride ?: when {
        !enabled -> HoeColors.borderDisabled
        open -> HoeColors.borderFocus
        else -> HoeColors.borderInput
    }
    Box(modifier) {
        Row(
            Modifier
                .fillMaxWidth()
                .height(HoeDimens.InputHeight)
                .onSizeChanged { widthPx = it.width }
                .clip(shape)
                .background(if (enabled) HoePalette.Gray0 else HoeColors.bgSubtle, shape)
                .border(1.dp, border, shape)
                .clickable(enabled = enabled, role = Role.DropdownList) { open = true }
                .padding(start = textPadding, end = chevronTrailing),
            horizontalArrangement = Arrangement.spacedBy(HoeDimens.Space1),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(label, Modifier.weight(1f), color = if (enabled) HoeColors.textPrimary else HoeColors.textDisabled, style = HoeType.b1, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Icon(HoeIcons.chevronDown, null, Modifier.size(12.dp), tint = if (enabled) HoeColors.textTertiary else HoeColors.textDisabled)
        }
        // Expanded also needs enabled, so disabling the field while the menu is open hides the
        // menu even though open stays true.
        DropdownMenu(
            expanded = open && enabled,
            onDismissRequest = { open = false },
            modifier = Modifier.widthIn(min = with(LocalDensity.current) { widthPx.toDp() }),
            shape = HoeShapes.base,
            containerColor = HoePalette.Gray0,
        ) {
            options.forEach { option ->
                val picked = option.value == selected
                // Options with enabled false cannot be clicked, and tapping one leaves the menu
                // open.
                Box(
                    Modifier
                        .fillMaxWidth()
                        .heightIn(min = HoeDimens.InputHeight)
                        .background(if (picked) HoeColors.selected else Color.Transparent)
                        .clickable(enabled = option.enabled) {
                            // The menu closes before onSelect runs, and picking the current value
                            // still calls onSelect.
                            open = false
                            onSelect(option.value)
                        }
                        .padding(horizontal = sliceHorizontalPadding),
                    contentAlignment = Alignment.CenterStart,
                ) {
                    Text(
                        option.label,
                        color = when {
                            !option.enabled -> HoeColors.textDisabled
                            picked -> HoeColors.brandText
                            else -> HoeColors.textPrimary
                        },
                        style = if (picked) HoeType.s2 else HoeType.b1,
                        maxLines = 1,
                    )
                }
            }
        }
    }
}

// 라벨 + 입력(들). required 면 라벨 뒤에 * 표시.
@Composable
fun Field(label: String, modifier: Modifier = Modifier, required: Boolean = false, content: @Composable ColumnScope.() -> Unit) {
    // Label and content are spaced 6dp apart; content runs in a ColumnScope, so it can use weight
    // and align.
    Column(modifier, verticalArrangement = Arrangement.spacedBy(6.dp)) {
        FieldLabel(label, required)
        content()
    }
}

@Composable
fun FieldLabel(text: String, required: Boolean = false) {
    Text(
        buildAnnotatedString {
            append(text)
            // When required, " *" is appended in the error colour after the label text.
            if (required) withStyle(SpanStyle(color = HoeColors.statusError)) { append(" *") }
        },
        color = HoeColors.textSecondary,
        style = HoeType.b2Medium,
    )
}

// 필드 오류 문구. 없으면(null·빈 문자열) 아무것도 그리지 않는다.
@Composable
fun FieldError(message: String?, modifier: Modifier = Modifier) {
    // Null or empty draws nothing, so no blank line takes up space.
    if (message.isNullOrEmpty()) return
    Text(message, modifier, color = HoeColors.statusError, style = HoeType.b2)
}

// request 가 (null 이 아닌 값으로) 바뀔 때마다 requester 에 포커스를 요청한다.
@Composable
fun FocusOnRequest(requester: FocusRequester, request: Any?) {
    // Keyed on request, so the effect reruns only when request changes by equals; setting an equal
    // value again does not refocus. runCatching absorbs the exception requestFocus throws when the
    // requester is not attached yet.
    LaunchedEffect(request) {
        if (request != null) runCatching { requester.requestFocus() }
    }
}
