package com.dralaren.shaftreaction.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.dralaren.shaftreaction.theme.HoeColors
import com.dralaren.shaftreaction.theme.HoePalette
import com.dralaren.shaftreaction.theme.HoeShapes
import com.dralaren.shaftreaction.theme.HoeType
import com.dralaren.shaftreaction.ui.app.Bearing

/**
 * Both Done and losing focus pass the current text to onFinish, so it can be called more than once
 * for a single edit.
 */
@Composable
private fun BearingNameEditor(
    bearing: Bearing,
    width: Dp,
    onFinish: (String) -> Unit
) {
    // The whole name starts selected, so typing replaces it. The remember has no key, so later
    // changes to bearing.position are not picked up.
    var text by remember {
        mutableStateOf(
            TextFieldValue(
                text = bearing.position,
                selection = TextRange(0, bearing.position.length)
            )
        )
    }
    val focusRequester = remember { FocusRequester() }
    // Starts false so the initial not-focused callback, which arrives before focus is ever gained,
    // does not commit the name.
    var focused by remember { mutableStateOf(false) }

    LaunchedEffect(Unit) {
        // Focus is requested once on entry. runCatching absorbs the exception requestFocus throws
        // when the requester is not yet attached.
        runCatching { focusRequester.requestFocus() }
    }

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
                // Updated only after the check above, because the check needs the previous focus
                // state.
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
                innerTextField()
            }
        }
    )
}
