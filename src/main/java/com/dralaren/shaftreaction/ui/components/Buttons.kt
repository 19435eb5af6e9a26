/*
 * Draws the app's standard button: a Row holding an optional 16dp icon and one line of text. Its
 * colours are chosen by enabled first, then selected, then kind. The button tracks its own press
 * state from a remembered interaction source, so the fill changes while the button is held, and
 * there is no ripple. The text style defaults from the height: at ButtonBig or taller it is btn1,
 * otherwise btn2.
 */
package com.dralaren.shaftreaction.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.dralaren.shaftreaction.theme.HoeColors
import com.dralaren.shaftreaction.theme.HoeDimens
import com.dralaren.shaftreaction.theme.HoePalette
import com.dralaren.shaftreaction.theme.HoeShapes
import com.dralaren.shaftreaction.theme.HoeType

/**
 * 버튼. kind 가 면·테두리·글자 색을 정한다. selected 는 붙어 있는 버튼 묶음에서 고른 쪽,
 * color 는 글자(아이콘) 색만 바꾼다. 높이 48 이상이면 btn1, 그 밑은 btn2 글꼴.
 */
@Composable
fun HoeButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    kind: ButtonKind = ButtonKind.NEUTRAL,
    enabled: Boolean = true,
    height: Dp = HoeDimens.Button,
    horizontalPadding: Dp = HoeDimens.Space4,
    textStyle: TextStyle = if (height >= HoeDimens.ButtonBig) HoeType.btn1 else HoeType.btn2,
    selected: Boolean = false,
    shape: Shape = HoeShapes.base,
    icon: ImageVector? = null,
    color: Color? = null,
) {
    // Remembered, so press tracking survives recomposition. The same source is handed to
    // clickable, which is how presses reach collectIsPressedAsState.
    val interaction = remember { MutableInteractionSource() }
    val pressed by interaction.collectIsPressedAsState()
    // (면, 테두리, 글자). 테두리 없음 = Transparent.
    val (fill, border, content) = when {
        // Disabled is checked before selected, and selected before kind. Pressed only changes
        // enabled, unselected buttons.
        !enabled -> when (kind) {
            ButtonKind.FILL -> Triple(HoeColors.borderDisabled, Color.Transparent, HoeColors.textInverse)
            ButtonKind.TEXT, ButtonKind.DANGER_TEXT -> Triple(Color.Transparent, Color.Transparent, HoeColors.textDisabled)
            else -> Triple(HoeColors.bgSubtle, HoeColors.borderDisabled, HoeColors.textDisabled)
        }
        // Selected ignores kind and pressed: a selected FILL or TEXT button gets the same fill,
        // brand border and brand text as any other.
        selected -> Triple(HoeColors.selected, HoeColors.brand, HoeColors.brandText)
        else -> when (kind) {
            ButtonKind.FILL -> Triple(if (pressed) HoeColors.brandPressed else HoeColors.brand, Color.Transparent, HoeColors.textInverse)
            ButtonKind.STROKE -> Triple(if (pressed) HoeColors.selected else HoePalette.Gray0, HoeColors.brand, HoeColors.brandText)
            ButtonKind.NEUTRAL -> Triple(if (pressed) HoeColors.bgPressed else HoePalette.Gray0, HoeColors.borderInput, HoeColors.textPrimary)
            ButtonKind.DANGER_TEXT -> Triple(if (pressed) HoeColors.bgErrorSoft else Color.Transparent, Color.Transparent, HoeColors.statusError)
            ButtonKind.TEXT -> Triple(if (pressed) HoeColors.bgPressed else Color.Transparent, Color.Transparent, HoeColors.textSecondary)
        }
    }
    // color overrides only text and icon, and only while enabled, so a disabled button always
    // keeps its disabled text colour.
    val tint = if (enabled && color != null) color else content
    // The border is always 1dp, transparent when there is none, so buttons of every kind line up
    // at the same size. clip keeps the fill inside the shape, and indication = null leaves the
    // pressed fill as the only feedback.
    Row(
        modifier
            .height(height)
            .clip(shape)
            .background(fill, shape)
            .border(1.dp, border, shape)
            .clickable(interaction, indication = null, enabled = enabled, role = Role.Button, onClick = onClick)
            .padding(horizontal = horizontalPadding),
        horizontalArrangement = Arrangement.spacedBy(6.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (icon != null) Icon(icon, null, Modifier.size(16.dp), tint = tint)
        // maxLines = 1, so long labels are cut rather than wrapped, keeping the fixed height.
        Text(text, color = tint, style = textStyle, maxLines = 1)
    }
}
