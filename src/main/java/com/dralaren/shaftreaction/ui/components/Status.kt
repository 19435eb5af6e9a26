/*
 * Maps a Tone to a status color and draws status dots, dot-plus-label rows and colored verdict
 * labels; StatusDot and StatusText both take their dot color from toneColor.
 */
package com.dralaren.shaftreaction.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import com.dralaren.shaftreaction.shaft.Tone
import com.dralaren.shaftreaction.shaft.withoutProvisional
import com.dralaren.shaftreaction.theme.HoeColors
import com.dralaren.shaftreaction.theme.HoeDimens
import com.dralaren.shaftreaction.theme.HoeShapes
import com.dralaren.shaftreaction.theme.HoeType

// 톤 → 상태 색.
fun toneColor(tone: Tone): Color = when (tone) {
    // The when has no else, so it must cover every Tone, and a new Tone will not compile until it
    // gets a color here.
    Tone.GOOD -> HoeColors.statusDone
    Tone.WARN -> HoeColors.statusWarning
    Tone.BAD -> HoeColors.statusError
    Tone.INFO -> HoeColors.statusInfo
    Tone.NEUTRAL -> HoeColors.statusNeutral
}

@Composable
fun StatusDot(tone: Tone) {
    Box(Modifier.size(HoeDimens.StatusDot).background(toneColor(tone), HoeShapes.full))
}

// 상태 점 + 글자. 톤은 점에만, 글자 색은 color.
@Composable
fun StatusText(text: String, tone: Tone, color: Color = HoeColors.textPrimary, bold: Boolean = false) {
    Row(horizontalArrangement = Arrangement.spacedBy(HoeDimens.StatusDotGap), verticalAlignment = Alignment.CenterVertically) {
        StatusDot(tone)
        Text(text, color = color, maxLines = 1, style = if (bold) HoeType.s2 else HoeType.b1)
    }
}

// 판정 글자: OK 완료색, NG·재측정 필요 오류색, 잠정 판정 경고색, 그 밖(분석 중, 미측정 …)은 보조색.
@Composable
fun VerdictText(verdict: String) {
    val bare = verdict.withoutProvisional()
    // Order matters: NG and 재측정 are tested first, so they show the error color even when
    // provisional; bare != verdict means withoutProvisional changed the string.
    val color = when {
        bare == "NG" || bare.startsWith("재측정") -> HoeColors.statusError
        bare != verdict -> HoeColors.statusWarning
        bare == "OK" -> HoeColors.statusDone
        else -> HoeColors.textSecondary
    }
    // Only the fallback color gets Medium weight, and every judged verdict is Bold; the original
    // verdict is shown, marker included.
    Text(verdict, color = color, maxLines = 1, style = HoeType.s2.copy(fontWeight = if (color == HoeColors.textSecondary) FontWeight.Medium else FontWeight.Bold))
}
