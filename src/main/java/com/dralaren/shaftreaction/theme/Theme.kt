/*
 * Maps the app's color, shape and type tokens onto Material 3 and wraps content so that unstyled
 * text gets the body style. HoeTheme builds the MaterialTheme first and provides the text style
 * inside it. MainEngineShaftReactionTheme only forwards to HoeTheme.
 */
package com.dralaren.shaftreaction.theme

import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider

/**
 * All three surfaceContainer tones map to the same panel color, so Material components that pick
 * different container tones all draw the same flat panel. Slots not listed keep their
 * lightColorScheme values.
 */
private val HoeColorScheme = lightColorScheme(
    primary = HoeColors.brand,
    onPrimary = HoeColors.textInverse,
    primaryContainer = HoeColors.selected,
    onPrimaryContainer = HoeColors.brandText,
    secondary = HoeColors.subFill,
    onSecondary = HoeColors.textInverse,
    background = HoeColors.bgPage,
    onBackground = HoeColors.textPrimary,
    surface = HoeColors.bgPanel,
    onSurface = HoeColors.textPrimary,
    surfaceVariant = HoeColors.bgSubtle,
    onSurfaceVariant = HoeColors.textTertiary,
    error = HoeColors.statusError,
    onError = HoeColors.textInverse,
    errorContainer = HoeColors.bgErrorSoft,
    outline = HoeColors.borderInput,
    outlineVariant = HoeColors.borderPanel,
    scrim = HoeColors.dim,
    surfaceContainer = HoeColors.bgPanel,
    surfaceContainerLow = HoeColors.bgPanel,
    surfaceContainerHigh = HoeColors.bgPanel,
)

/** Hoetool 라이트 토큰 + [HoeType.b1] 기본 TextStyle 을 깐다. */
@Composable
fun HoeTheme(content: @Composable () -> Unit) {
    // extraLarge keeps the Material default.
    MaterialTheme(
        colorScheme = HoeColorScheme,
        shapes = Shapes(
            extraSmall = HoeShapes.input,
            small = HoeShapes.base,
            medium = HoeShapes.base,
            large = HoeShapes.base,
        ),
        typography = HoeTypography,
    ) {
        // Provided inside MaterialTheme so it replaces the bodyLarge text style MaterialTheme
        // supplies. Text with no explicit style gets b1 in the primary text color.
        CompositionLocalProvider(LocalTextStyle provides HoeType.b1.copy(color = HoeColors.textPrimary), content = content)
    }
}

/** 내부적으로 [HoeTheme] 에 그대로 위임한다. */
@Composable
fun MainEngineShaftReactionTheme(content: @Composable () -> Unit) = HoeTheme(content)
