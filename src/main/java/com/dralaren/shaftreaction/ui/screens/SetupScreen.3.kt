package com.dralaren.shaftreaction.ui.screens

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import com.dralaren.shaftreaction.theme.HoeColors
import com.dralaren.shaftreaction.ui.components.HoeButton
import com.dralaren.shaftreaction.ui.components.HoeIcons
import com.dralaren.shaftreaction.ui.components.HoeInput

@Composable
private fun RemoveButton(onClick: () -> Unit) {
    HoeButton("삭제", onClick, modifier = Modifier.widthIn(min = 128.dp), color = HoeColors.statusError)
}

@Composable
fun CustomSelectInput(value: String, onValueChange: (String) -> Unit, placeholder: String, onReturn: () -> Unit) {
    val focusRequester = remember { FocusRequester() }
    // Runs once on first composition; requestFocus throws if the requester is not yet attached, so
    // failure is swallowed.
    LaunchedEffect(Unit) { runCatching { focusRequester.requestFocus() } }
    Box {
        HoeInput(value, onValueChange, modifier = Modifier.fillMaxWidth(), placeholder = placeholder, focusRequester = focusRequester)
        // Remembered per onReturn so the handler instance stays stable across recompositions and
        // the tap detector only restarts when the callback changes.
        val detector = remember(onReturn) { PointerInputEventHandler { detectTapGestures(onTap = { onReturn() }) } }
        // The 1dp inset keeps the 42dp tap target inside the input edge, and only end corners are
        // rounded because it sits on the right.
        Box(modifier = Modifier.align(Alignment.CenterEnd).padding(1.dp).width(42.dp).height(42.dp).clip(RoundedCornerShape(topEnd = 4.dp, bottomEnd = 4.dp)).pointerInput(Unit, detector), contentAlignment = Alignment.Center) {
            Icon(HoeIcons.chevronDown, "목록 다시 열기", modifier = Modifier.width(16.dp), tint = HoeColors.textTertiary)
        }
    }
}

private fun clearFilter(onChange: (SetupFilter) -> Unit, value: SetupFilter) = onChange(value.copy(groupCode = null, detailCode = null, query = ""))

private fun groupsForRegion(groups: List<GroupOption>, region: String) = groups.filter { it.focusRegion == region }

private fun detailStatus(detail: PartOption) = when {
    // Fill-in-blank parts are decided here alone and can never reach "완료".
    detail.definition.isFillInBlank -> if (detail.subPart != null && detail.activeRequiredSlots.isNotEmpty()) "보조" else "미완성"
    // A disabled sub-part overrides template and measure flags; a null sub-part falls through.
    detail.subPart?.enabled == false -> "미완성"
    detail.hasTemplate && detail.hasMeasure -> "완료"
    detail.hasTemplate -> "보조"
    else -> "미완성"
}

private fun statusColor(status: String) = when (status) {
    "완료" -> HoeColors.statusCompleted
    "보조" -> HoeColors.statusRecommended
    else -> HoeColors.statusMissing
}

private fun displayName(partCode: String) = partCode

private fun isInputScreen(screen: AppScreen) = screen == AppScreen.YOLO_INPUT || screen == AppScreen.YOLO_TRACKING || screen == AppScreen.YOLO_ANALYSIS

private fun reviewContent(result: Map<String, Any?>): Pair<String, String> {
    val event = result["analysisEvent"] as? Map<*, *>
    return when {
        // Checked before the event, so this wins when both apply; only a literal true matches.
        result["customDiscardMissingMeasure"] == true -> "셋업 커스텀 설정 초기화 완료" to "계측 설정이 없는 저장 셋업입니다. 초기화하시겠습니까?"
        event != null && event["viewStatus"] == "failedLoaded" -> "분석 과정에서 에러가 발생하였습니다" to "오류가 발생했음에도 분석이 진행되었으므로, 입력된 데이터를 Raw로 저장합니다."
        else -> "정상 검토" to "저장 가능한 상태입니다."
    }
}

/**
 * Null elements become the text "null"; non-list input gives an empty list.
 */
private fun asStringList(value: Any?) = (value as? List<*>)?.map { it.toString() } ?: emptyList<String>()

private fun asStringMap(value: Any?) = value as? Map<String, String> ?: emptyMap()
