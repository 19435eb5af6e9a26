package com.dralaren.shaftreaction.shaft

import java.math.BigDecimal
import java.math.RoundingMode
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * 값 포맷 유틸 모음 (숫자·날짜).
 *
 * 숫자는 [java.math.BigDecimal] 기반으로 HALF_UP 반올림하고,
 * 날짜는 [SimpleDateFormat] 에 `Locale.KOREA` 를 쓰며 시간대는 기기 기본값을 따른다.
 * 유한하지 않은 값(NaN/무한대)은 "—" 로 표기한다.
 */
object Fmt {
    /** 고정 소수점, 항상 소수 [digits] 자리 (0 도 패딩 ⇒ "-2.300"). */
    fun fixed(value: Double, digits: Int): String {
        if (!value.isFinite()) return "—"
        // BigDecimal(Double) keeps the exact binary value, so 2.675 (stored slightly below) rounds
        // to "2.67" at 2 digits.
        val s = BigDecimal(value).setScale(digits, RoundingMode.HALF_UP).toPlainString()
        // -0.000… 같은 음의 영(0) 결과를 0 으로 정리.
        return if (s.startsWith("-") && s.trimStart('-').all { it == '0' || it == '.' })
            // Strips the sign from a negative value that rounds to zero, e.g. -0.0004 at 3 digits
            // gives "0.000".
            s.substring(1) else s
    }

    /** 불필요한 0 제거, 최대 [digits] 자리 ("3.35", "5"). */
    fun trim(value: Double, digits: Int): String {
        if (!value.isFinite()) return "—"
        val d = BigDecimal(value).setScale(digits, RoundingMode.HALF_UP).stripTrailingZeros()
        // Any value that rounds to zero prints as a plain "0", with no sign or scale.
        return if (d.signum() == 0) "0" else d.toPlainString()
    }

    /** Double 의 문자열 표기에서 불필요한 0 을 뺀 짧은 표기 ("5","5.1","-2.5"). */
    fun js(value: Double): String {
        if (!value.isFinite()) return "—"
        // -0.0 also equals 0.0 here, so both print "0".
        if (value == 0.0) return "0"
        // toString() gives the shortest decimal form, so 0.1 stays "0.1"; toPlainString keeps 50.0
        // as "50" rather than "5E+1".
        return BigDecimal(value.toString()).stripTrailingZeros().toPlainString()
    }

    /** 천 단위 콤마 + 최대 [digits] 자리 소수 ("1,234.5"). */
    fun grouped(value: Double, digits: Int): String {
        if (!value.isFinite()) return "—"
        val pattern = if (digits > 0) "#,##0." + "#".repeat(digits) else "#,##0"
        // US symbols keep the comma grouping and dot decimal on any device locale.
        val fmt = DecimalFormat(pattern, DecimalFormatSymbols(Locale.US))
        fmt.roundingMode = RoundingMode.HALF_UP
        val out = fmt.format(BigDecimal(value).setScale(digits, RoundingMode.HALF_UP))
        // -0 방지.
        return if (out == "-0") "0" else out
    }

    /**
     * A new SimpleDateFormat per call, because instances are not thread-safe; the device's default
     * time zone applies.
     */
    private fun format(pattern: String, time: Long): String =
        SimpleDateFormat(pattern, Locale.KOREA).format(Date(time))

    /** 2026-07-08 (날짜) */
    fun date(time: Long): String = format("yyyy-MM-dd", time)

    /** 09:41 (시간) */
    fun time(time: Long): String = format("HH:mm", time)

    /** 09:41:32 (초 단위 시간) */
    fun timeSeconds(time: Long): String = format("HH:mm:ss", time)

    /** 2026-07-08 09:41 (날짜+시간) */
    fun dateTime(time: Long): String = format("yyyy-MM-dd HH:mm", time)

    /** 2026-07-08 09:41:32 */
    fun dateTimeSeconds(time: Long): String = format("yyyy-MM-dd HH:mm:ss", time)

    /** 07-08 09:41 (간략 날짜+시간) */
    fun shortDateTime(time: Long): String = format("MM-dd HH:mm", time)

    /** 20260708 (압축 날짜) */
    fun compactDate(time: Long): String = format("yyyyMMdd", time)

    /** 202607080941 (압축 날짜+시간) */
    fun fileStamp(time: Long): String = format("yyyyMMddHHmm", time)

    /** ISO-8601 UTC ("2026-07-08T12:41:32.000Z") — TZ=UTC 고정. */
    fun iso(time: Long): String {
        val f = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
        // The literal 'Z' in the pattern is only correct because the zone is fixed to UTC here.
        f.timeZone = TimeZone.getTimeZone("UTC")
        return f.format(Date(time))
    }

    /** 1~2자리 수를 2자리로 0채움 (5 → "05"). */
    fun pad2(value: Int): String = value.toString().padStart(2, '0')
}
