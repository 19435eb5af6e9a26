/*
 * Judges six cylinders from text readings, each checked against its own Min and Max bounds. The
 * readingRows defaults supply six values per row, and minDefaults and maxDefaults supply six
 * bounds. calculate reads only the b1, t and b2 rows plus the bound lists, and parses each value.
 * A cylinder with any unusable value or reversed bounds gets no result and lists its bad keys.
 * Otherwise it gets a vertical value and an OK flag, and a status line gives the totals.
 */
package com.dralaren.shaftreaction.shaft

import kotlin.math.abs

object Crank {
    data class Row(val key: String, val label: String, val code: String, val defaults: List<String>)

    val readingRows: List<Row> = listOf(
        Row("b1", "Near bottom, manoeuvring side", "B1", listOf("0", "0", "0", "0", "0", "0")),
        Row("m", "Manoeuvring side", "M", listOf("-26", "2", "0", "-2", "-14", "-22")),
        Row("t", "Top", "T", listOf("-40", "26", "16", "11", "-3", "-29")),
        Row("e", "Exhaust side", "E", listOf("-24", "3", "3", "-3", "0", "-23")),
        Row("b2", "Near bottom, exhaust side", "B2", listOf("1", "-2", "1", "1", "5", "-1"))
    )
    val minDefaults: List<String> = listOf("-136", "-42", "-42", "-42", "-42", "-136")
    val maxDefaults: List<String> = listOf("136", "42", "42", "42", "42", "136")

    /**
     * vertical and ok are null for an invalid cylinder; a judged cylinder always has an empty
     * invalidKeys.
     */
    data class Cylinder(val vertical: Double?, val ok: Boolean?, val invalidKeys: Set<String>)
    /**
     * Invalid cylinders (ok == null) are not counted.
     */
    data class Result(val cylinders: List<Cylinder>, val status: String) { val okCount: Int get() = cylinders.count { it.ok == true } }

    // Blank, non-numeric or non-finite text yields null.
    private fun parse(text: String): Double? {
        val v = text.trim().takeIf { it.isNotEmpty() }?.toDoubleOrNull() ?: return null
        return if (abs(v) <= Double.MAX_VALUE) v else null
    }

    /**
     * readings must contain b1, t and b2, or getValue throws; each list needs at least six
     * entries.
     */
    fun calculate(readings: Map<String, List<String>>, minText: List<String>, maxText: List<String>): Result {
        var invalid = 0
        val cylinders = (0 until 6).map { i ->
            val bad = linkedSetOf<String>()
            // The m and e rows are never checked or used.
            listOf("b1", "t", "b2").forEach { key -> if (parse(readings.getValue(key)[i]) == null) bad += key }
            val b1 = parse(readings.getValue("b1")[i])
            val top = parse(readings.getValue("t")[i])
            val b2 = parse(readings.getValue("b2")[i])
            val min = parse(minText[i])
            val max = parse(maxText[i])
            if (min == null) bad += "min"
            if (max == null) bad += "max"
            // Reversed bounds flag both keys, since neither bound alone is at fault.
            if (min != null && max != null && min > max) { bad += "min"; bad += "max" }
            if (b1 == null || top == null || b2 == null || min == null || max == null || min > max) {
                invalid++
                return@map Cylinder(null, null, bad)
            }
            // Vertical value: the top reading less the mean of the two near-bottom readings
            val v = top - ((b1 + b2) / 2.0)
            // Bounds are inclusive. With the defaults, the first cylinder gives -40 - (0 + 1) / 2
            // = -40.5, which is inside -136..136, so it is OK.
            Cylinder(v, v in min..max, bad)
        }
        val okCount = cylinders.count { it.ok == true }
        // With no invalid cylinders, OUT is 6 minus okCount: 4 OK gives OUT 2.
        val status = if (invalid > 0) "${invalid}개 실린더의 입력값 또는 Min·Max 범위를 확인해 주세요." else "6개 실린더 판정 · OK ${okCount}개 · OUT ${6 - okCount}개"
        return Result(cylinders, status)
    }
}
