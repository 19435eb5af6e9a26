/*
 * Builds report values from bearing and session data: a per-bearing summary with counts and an
 * overall state, round groups sorted by the leading number in the round label, a per-round
 * verdict, criterion text, history labels and trimmed sample lists. Verdicts are compared after
 * the provisional marker is stripped. Numeric text is read with jsParseFloat, so "12.5tf" yields
 * 12.5. The functions keep no shared state.
 */
package com.dralaren.shaftreaction.shaft

// Parses the leading number of the text, like JavaScript's parseFloat.
internal fun jsParseFloat(text: String?): Double? =
    text?.let { Regex("^\\s*[-+]?(\\d+\\.?\\d*|\\.\\d+)([eE][-+]?\\d+)?").find(it)?.value?.trim()?.toDoubleOrNull() }

// Strips a leading "잠정" (provisional) marker.
internal fun String.withoutProvisional(): String =
    Regex("^잠정\\s*").replace(this, "")

internal fun summaryFor(bearings: List<BearingSnapshot>, sessions: List<Session>): TestSummary {
    // Only sessions with finalApplied count. If several share a bearingName, associateBy keeps the
    // last one, and rows look them up by bearing.position.
    val bySide = sessions
        .filter { it.analysisResult.finalApplied }
        .associateBy { it.bearingName }
    val rows = bearings.map { bearing ->
        val s = bySide[bearing.position]
        val reaction = jsParseFloat(s?.analysisResult?.reaction)
        // Bearings judged by an absolute range get no ratio, even when the session stores one.
        val ratio = if (bearing.usesAbsoluteRange()) {
            null
        } else {
            jsParseFloat(s?.analysisResult?.ratio)
        }
        // A missing or empty verdict, including one that was only the provisional marker, falls
        // back to the not-measured label.
        val verdict = s?.analysisResult?.verdict?.withoutProvisional()?.takeIf { it.isNotEmpty() } ?: "미측정"
        SummaryRow(
            bearing,
            s,
            reaction?.times(KN_PER_TF),
            ratio,
            verdict,
        )
    }
    val completed = rows.count { it.session != null }
    val ng = rows.count { it.verdict == "NG" }
    // The order of checks matters: with 3 of 4 bearings done and one NG, the in-progress label
    // wins over the remeasure label.
    val state = when {
        completed == 0 -> "측정 대기"
        completed < rows.size -> "측정 중"
        ng > 0 -> "재측정 필요"
        else -> "OK"
    }
    return TestSummary(rows, completed, ng, state)
}

/**
 * Rounds with no leading digits sort as 0, ahead of "1회차". sortedBy is stable, so ties keep their
 * grouping order.
 */
internal fun roundGroups(test: TestRecord, sessions: List<Session>, includeCurrent: Boolean): List<Pair<String, List<Session>>> {
    // Sessions with an empty round fall under the test's round.
    val groups = sessions.groupBy { it.round.ifEmpty { test.round } }.toMutableMap()
    // This guarantees at least one group when there are no sessions.
    if ((includeCurrent || groups.isEmpty()) && !groups.containsKey(test.round)) {
        groups[test.round] = emptyList()
    }
    // Numeric round ordering: "1회차" sorts before "2회차".
    return groups.toList().sortedBy { (round, _) -> round.takeWhile { it.isDigit() }.toIntOrNull() ?: 0 }
}

internal fun roundVerdict(sessions: List<Session>): RoundVerdict {
    if (sessions.isEmpty()) return RoundVerdict(0, 0, "저장 전")
    // Repeated bearings keep their last session, and bearings counts distinct names.
    val bySide = sessions.associateBy(Session::bearingName)
    val judged = bySide.values.filter {
        it.analysisResult.finalApplied && it.analysisResult.verdict.withoutProvisional() in setOf("OK", "NG")
    }
    val fail = judged.any { it.analysisResult.verdict.withoutProvisional() == "NG" }
    return RoundVerdict(
        completed = judged.size,
        bearings = bySide.size,
        verdict = when {
            // Any NG among judged sessions wins, even if other bearings are still unjudged.
            fail -> "재측정 필요"
            judged.size < bySide.size -> "분석 중"
            else -> "OK"
        }
    )
}

internal fun criterionText(item: BearingSnapshot?): String = if (item.usesAbsoluteRange()) {
    if (bearingRangeError(item).isNotEmpty()) "미입력" else "${Fmt.fixed(item!!.minReactionKn!! / KN_PER_TF, 2)}~${Fmt.fixed(item.maxReactionKn!! / KN_PER_TF, 2)} tf"
} else {
    // A null item or null target gives the not-entered label.
    item?.targetKn?.let { "${Fmt.fixed(it / KN_PER_TF, 2)} tf" } ?: "미입력"
}

/**
 * finalApplied takes precedence over isSaveSnapshot.
 */
internal fun sessionHistoryState(session: Session): String =
    if (session.analysisResult.finalApplied) "분석 저장"
    else if (session.isSaveSnapshot) "수신값 저장"
    else "수신 기록"

/**
 * Keeps only the first endSteps[phase] samples of each phase, and a phase whose end is null keeps
 * all of its samples. For example, with a lifting end of 3, the fourth and later lifting samples
 * are dropped.
 */
internal fun visibleRecords(records: List<Sample>, endSteps: PhasePair<Int?>?, all: Boolean): List<Sample> {
    if (all || endSteps == null || (endSteps.lifting == null && endSteps.lowering == null)) return records
    // getValue throws if a sample has a phase other than these two.
    val counts = mutableMapOf(Phase.LIFTING to 0, Phase.LOWERING to 0)
    return records.filter {
        // The count is incremented before the comparison, so the sample whose count equals end is
        // kept.
        counts[it.phase] = counts.getValue(it.phase) + 1
        val end = endSteps[it.phase] ?: return@filter true
        counts.getValue(it.phase) <= end
    }
}
