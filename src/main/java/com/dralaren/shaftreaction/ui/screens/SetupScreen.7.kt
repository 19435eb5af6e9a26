package com.dralaren.shaftreaction.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Error
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.dralaren.shaftreaction.shaft.Tone
import com.dralaren.shaftreaction.theme.HoeColors
import com.dralaren.shaftreaction.theme.HoePalette
import com.dralaren.shaftreaction.theme.HoeShapes
import com.dralaren.shaftreaction.theme.HoeType
import com.dralaren.shaftreaction.ui.app.ToneText
import com.dralaren.shaftreaction.ui.components.toneColor

/**
 * Appends one keypad key to the text being typed and returns the new text. The sign of a fresh
 * entry comes from the minus flag, not from the current text.
 */
private fun String.appendKeepingLastDigits(
    digit: String,
    maxDecimals: Int,
    minus: Boolean,
): String {
    val sign = if (minus) "-" else ""
    return when {
        // A second decimal point is ignored, so the text holds at most one ".".
        digit == "." -> if (contains(".")) this else beginInput(sign, ".")
        contains(".") -> {
            val clickedDecimalKeepsValue = minus && this == "-" && digit in listOf("0", "00", "000")
            // Once maxDecimals digits follow the point, further keys are dropped. For example,
            // with maxDecimals 2, "1.25" plus "3" stays "1.25".
            if (clickedDecimalKeepsValue || decimals(minus) >= maxDecimals) this else this + digit
        }
        // A leading zero is replaced instead of extended. For example, "0" plus "5" gives "5", and
        // "" plus "7" with minus gives "-7".
        isAllZeroInteger() || this in listOf("", "-") -> beginInput(sign, digit)
        else -> this + digit
    }
}

/**
 * A point, "00" or "000" as the first key starts "0." (or "-0."), so the text never begins with
 * "." or repeated zeros.
 */
private fun String.beginInput(sign: String, digit: String): String =
    if (digit == "." || digit in listOf("00", "000")) "${sign}0." else sign + digit

/**
 * Counts the characters after the first point. For example, "1.25" gives 2, and text without a
 * point gives 0.
 */
private fun String.decimals(minus: Boolean): Int =
    if (contains(".")) takeLast(length - indexOf(".") - 1).length else 0

private fun String.isAllZeroInteger(): Boolean {
    // Blank text counts as zero. With the sign stripped, "-00" also counts as zero.
    val value = ifBlank { "0" }
    val whole = if (value.contains(".")) value.substringBefore(".") else value
    val unsignedWhole = whole.removePrefix("-")
    return unsignedWhole.all { it == '0' }
}

@Composable
private fun ReportErrorPage(error: AppError, onExport: () -> Unit, modifier: Modifier = Modifier) {
    // A null detail is shown as "—" so the row is never empty.
    Column(modifier = modifier.verticalScroll(rememberScrollState()).padding(22.dp), verticalArrangement = Arrangement.spacedBy(18.dp)) { ToneBanner("오류가 발생했습니다", Tone.BAD, Icons.Outlined.Error); HoeCard { Text("ERROR REPORT", style = HoeType.Overline, color = HoeColors.textSecondary); Text("오류 리포트", style = HoeType.H3Bold); KeyValueRow("code", error.code); KeyValueRow("level", error.level); KeyValueRow("timestamp", error.timeStamp); KeyValueRow("message", error.message); KeyValueRow("detail", error.detail ?: "—"); Text("device_context", style = HoeType.Overline, color = HoeColors.textTertiary); Text(error.deviceContextPreview, style = HoeType.MonoBody, color = HoeColors.textSecondary) }; HoeActionButton("리포트 생성", Modifier.fillMaxWidth().height(StandardHeight), onClick = onExport) }
}

@Composable
private fun ShaftEnd(text: String) {
    Box(Modifier.height(32.dp).clip(HoeShapes.input).background(HoePalette.Gray70).padding(horizontal = 10.dp), contentAlignment = Alignment.Center) { Text(text, color = HoeColors.textInverse, style = HoeType.b2Bold) }
}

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
    var pressed by remember { mutableStateOf(false) }
    // Selection takes precedence over the pressed highlight.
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
                // Because onDoubleTap is set, onTap waits out the double-tap timeout before it
                // fires. tryAwaitRelease returns on release or on cancel, so the pressed state
                // always clears.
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
        // BAD status text is bold and uses the error colour. Other tones use secondary text.
        if (status != null) { Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.CenterVertically) { Box(Modifier.width(6.dp).height(6.dp).clip(RoundedCornerShape(50)).background(toneColor(status.tone))); Text(status.text, color = if (status.tone == Tone.BAD) HoeColors.statusError else HoeColors.textSecondary, style = HoeType.style(12f, if (status.tone == Tone.BAD) FontWeight.Bold else FontWeight.Normal)) } }
    }
}
