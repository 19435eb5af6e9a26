package com.dralaren.shaftreaction.ui.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.dralaren.shaftreaction.shaft.Fmt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * 알림 센터.
 * - FIELD_ERRORS 에 속한 필드 → 해당 필드 인라인 오류로 귀속(토스트 안 띄움).
 * - 그 외 필드 또는 null → 토스트 스택(최대 3개, OK/INFO 는 3000ms 후 자동 해제). kind 로 아이콘 구분.
 * - 모든 알림은 최근 20건으로 누적 로그에 보존, 헤더 벨 아이콘 popover 에서 재확인.
 *
 * now 는 주입 가능하다(기본은 시스템 시각).
 */
class NoticeCenter(
    private val scope: CoroutineScope,
    private val now: () -> Long = { System.currentTimeMillis() },
) {
    // Shared by log entries and toasts, so one show() call can consume two ids and ids never
    // repeat across the two lists.
    private var serial = 0L

    /** 최근 알림 로그 — 최대 20개. 인덱스 0 이 최신. */
    val log = mutableStateListOf<NoticeEntry>()

    /** 활성 토스트 스택 — 최대 3개, 마지막 항목이 최신. */
    val toasts = mutableStateListOf<ToastItem>()

    /** 필드 인라인 오류 — key = "factor"|"target"|"range". 설정된 동안 표시. */
    val fieldErrors = mutableStateMapOf<String, String>()

    /** 헤더 벨 popover 열림 상태. */
    var popoverOpen by mutableStateOf(false)

    /** 확인하지 않은(unread) 알림 존재 여부 — 벨 배지 점 표시용. */
    val hasUnread: Boolean get() = log.any { !it.read }

    /**
     * 사용자에게 알린다.
     * @param field FIELD_ERRORS 에 속하면 해당 필드에 인라인 오류로 귀속(토스트 생략). 그 외에는 토스트.
     * @param warning true 면 INFO 대신 WARN 으로 표시한다.
     */
    fun show(message: String, field: String? = null, warning: Boolean = false) {
        val kind = kindOf(message, field, warning)
        // 누적 로그 — 필드 오류도 로그엔 남긴다(inline 표시와 별개로 벨에서 재확인 가능).
        log.add(0, NoticeEntry(++serial, message, kind, false, Fmt.time(now())))
        // Drops the oldest entries from the end so at most MAX_LOG remain.
        while (log.size > MAX_LOG) log.removeAt(log.lastIndex)

        if (field in FIELD_ERRORS) {
            // Membership in FIELD_ERRORS implies field is non-null here.
            fieldErrors[field!!] = fieldMessage(field, message)
            return // 필드 귀속 메시지는 토스트를 띄우지 않는다.
        }

        // 같은 field 의 기존 토스트를 대체한다.
        toasts.removeAll { it.field == field }
        val item = ToastItem(++serial, message, kind, field)
        toasts.add(item)
        // Evicts the oldest toast, including WARN/ERR ones that have no timer.
        while (toasts.size > MAX_TOASTS) toasts.removeAt(0)
        if (kind == NoticeKind.OK || kind == NoticeKind.INFO) {
            // WARN and ERR toasts get no timer and stay until dismissed, evicted or cleared. If
            // the item is already gone, the late remove does nothing.
            scope.launch { delay(TOAST_TTL_MS); toasts.remove(item) }
        }
    }

    /** 오류를 지운다. field=null → 토스트 전부 + 인라인 전부. */
    fun clear(field: String? = null) {
        if (field == null) {
            toasts.clear()
            fieldErrors.clear()
            return
        }
        toasts.removeAll { it.field == field }
        fieldErrors.remove(field)
    }

    fun dismiss(toast: ToastItem) {
        toasts.remove(toast)
    }

    /** 벨 아이콘 클릭 — popover 를 토글하고, **열 때** 기존 로그를 모두 읽음(read=true)으로 갱신. */
    fun togglePopover() {
        if (popoverOpen) {
            popoverOpen = false
            return
        }
        popoverOpen = true
        // Entries are marked read only on opening. Entries added while the popover is open stay
        // unread.
        log.replaceAll { it.copy(read = true) }
    }

    /** 로그 전체 삭제(아무것도 남기지 않음). */
    fun clearLog() {
        log.clear()
    }

    companion object {
        private const val MAX_TOASTS = 3
        private const val MAX_LOG = 20
        private const val TOAST_TTL_MS = 3000L

        /** 인라인(필드) 표시 대상 필드 키. 그 외 필드는 토스트로 떨어진다. */
        val FIELD_ERRORS = setOf("factor", "target", "range")

        /** 필드별 짧은 인라인 메시지. "0보다 큰..." 토큰이 있으면 교체한다. */
        private val FIELD_SHORT = mapOf(
            "factor" to "0보다 큰 숫자를 입력해 주세요.",
            "target" to "0보다 큰 톤수를 입력해 주세요.",
        )

        fun fieldMessage(field: String, message: String): String {
            // "range" has no short form, so it always falls through to prefix stripping.
            FIELD_SHORT[field]?.let { if ("0보다 큰" in message) return it }
            // 범용 정제: 선행 "라벨:" 접두만 떼어 낸다.
            return message.replace(Regex("^[^:]+:\\s*"), "")
        }

        /** 메시지/맥락으로 표시 kind 를 결정한다. */
        fun kindOf(message: String, field: String?, warning: Boolean): NoticeKind = when {
            "중단했습니다" in message -> NoticeKind.ERR
            // Must follow the "중단했습니다" check, since that message also matches this pattern.
            Regex("했습니다[.]?(\\s|$)").containsMatchIn(message) && "해 주세요" !in message -> NoticeKind.OK
            warning || field == "devices" || field == "export" -> NoticeKind.WARN
            else -> NoticeKind.INFO
        }
    }
}
