/*
 * Turns test data into page models for three PDF reports: the full result report, the SAG report
 * and the crankshaft deflection report. Each public function builds an ordered list of PdfPage
 * values and wraps it in a PdfDoc with a timestamped file name. The pages are made of PdfBlock
 * items; drawing happens elsewhere. In the result report, pages are added in this order: cover,
 * per-round verdicts, curve and Bar pages for each session, correction history, then final
 * opinion. The object holds no state, and long tables share the paged and partLabel helpers to
 * split them and number the continuation pages.
 */
package com.dralaren.shaftreaction.ui.pdf

import com.dralaren.shaftreaction.shaft.BearingSnapshot
import com.dralaren.shaftreaction.shaft.Crank
import com.dralaren.shaftreaction.shaft.Fmt
import com.dralaren.shaftreaction.shaft.Sag
import com.dralaren.shaftreaction.shaft.Session
import com.dralaren.shaftreaction.shaft.TestRecord
import com.dralaren.shaftreaction.shaft.roundGroups
import com.dralaren.shaftreaction.shaft.roundVerdict
import com.dralaren.shaftreaction.shaft.summaryFor

/**
 * PDF 문서 모델 조립. 실제 TestRecord/Session/계산값만 사용한다.
 *
 * 페이지는 콘텐츠별로 분할한다:
 *  - 표지 1 + 회차별 종합 판정(9행씩)
 *  - 곡선: 세션마다 (PdfBlock.SessionCurve)
 *  - Bar표: 16행 페이지 단위 분할(연속번호 없음)
 *  - 보정 이력(8행씩) + 전체 회차 작업자 의견
 */
object PdfModels {

    /**
     * Rows per page for each session's Bar table; 20 non-empty rows give pages of 16 and 4.
     */
    private const val RAW_PAGE = 16
    /**
     * Rows per page for the correction history, which collects the corrections of all sessions.
     */
    private const val CORR_PAGE = 8

    /**
     * An empty list still yields one empty page, so that table prints its placeholder text instead
     * of the section vanishing; for example, 10 rows with size 9 split into pages of 9 and 1.
     */
    private fun <T> paged(rows: List<T>, size: Int): List<List<T>> =
        if (rows.isEmpty()) listOf(emptyList()) else rows.chunked(size)

    /**
     * Suffix for continuation pages: index 0 gives "", and index 1 gives " 2", so a second page
     * reads "… 종합 판정 2".
     */
    private fun partLabel(index: Int): String = if (index > 0) " ${index + 1}" else ""

    // ── 최종 결과 리포트 ──
    fun report(test: TestRecord, bearings: List<BearingSnapshot>, sessions: List<Session>): PdfDoc {
        // Pages are appended in reading order, and this list becomes the document's page order
        // unchanged.
        val pages = mutableListOf<PdfPage>()
        // 표지
        val rounds = roundGroups(test, sessions, false).map { it.first }.toSet().size.takeIf { it > 0 } ?: 1
        // The cover is the only page with splitHeader true and an empty projectLabel; its end date
        // is the latest savedAt, or the start date when no session is saved.
        pages += PdfPage(
            section = "표지", title = "메인 엔진 샤프트 반력 계측\n결과 리포트", footer = "Shaft Reaction Report",
            projectLabel = "", splitHeader = true,
            blocks = listOf(
                PdfBlock.Meta("Shaft Reaction Measurement Report"),
                PdfBlock.Table(
                    emptyList(),
                    listOf(
                        listOf("프로젝트 / 호선", test.project),
                        listOf("측정 회차", "${rounds}개"),
                        listOf("저장된 측정 시점", "${sessions.size}건"),
                        listOf("시험 기간", "${Fmt.date(test.startedAt)} ~ ${Fmt.date(sessions.maxOfOrNull { it.savedAt } ?: test.startedAt)}"),
                    ),
                    placeholder = "시험 정보 없음", labeled = true,
                ),
            ),
        )
        // 회차 종합 판정
        roundGroups(test, sessions, false).forEach { (round, roundSessions) ->
            val summary = summaryFor(bearings, roundSessions)
            // The round-level tally supplies the completed/total bearing counts and the verdict
            // shown in the page's meta line.
            val verdict = roundVerdict(roundSessions)
            // A summary row with no session prints "—" for reaction and ratio and "미측정" instead of
            // a verdict, so bearings not yet measured still appear in the table.
            val rows = summary.rows.map {
                listOf(it.item.position, it.session?.analysisResult?.reaction ?: "—",
                    it.session?.analysisResult?.ratio ?: "—",
                    if (it.session != null) it.verdict else "미측정")
            }
            // Nine bearings fit on each verdict page; with 12 bearings the round gets two pages,
            // titled "… 종합 판정" and "… 종합 판정 2".
            paged(rows, 9).forEachIndexed { i, pageRows ->
                pages += PdfPage(
                    section = "$round 종합 판정${partLabel(i)}", title = "$round · 종합 판정",
                    footer = "Shaft Reaction Report", projectLabel = test.id, splitHeader = false,
                    blocks = listOf(
                        PdfBlock.Meta(
                            "${Fmt.date(test.startedAt)} · 작업자 ${test.worker.ifEmpty { "—" }} · 저장 ${roundSessions.size}건" +
                                " · 분석 완료 ${verdict.completed}/${verdict.bearings} · 회차 판정 ${verdict.verdict}",
                        ),
                        PdfBlock.Table(
                            listOf("베어링", "최종 반력", "목표 대비 / 허용 범위", "판정"),
                            pageRows, placeholder = "저장된 분석 결과가 없습니다.",
                        ),
                    ),
                )
            }
        }
        // 세션별 측정값: 곡선(SessionCurve) 1페이지 + 수신표 페이지들
        sessions.forEach { s ->
            val round = s.round.ifEmpty { test.round }
            // A session with a blank round takes the test's round, and this name prefixes the
            // section labels of both its curve page and its Bar pages.
            val name = "$round ${s.bearingName} ${s.endedAt}"
            val analysis = s.analysisResult
            // The same opinion text is reused on the curve page and in the Bar pages' meta line,
            // so unfinished sessions are marked as saved before final analysis in both places.
            val opinion = if (analysis.finalApplied) {
                "최종 반력 ${analysis.reaction} · ${analysis.ratio} · 판정 ${analysis.verdict}"
            } else {
                "측정 중 저장 · 최종 분석 전"
            }
            pages += PdfPage(
                section = "$name 곡선", title = "${s.bearingName} · 압력-변위 곡선",
                footer = "Shaft Reaction Report", projectLabel = test.id, splitHeader = false,
                blocks = listOf(
                    PdfBlock.Meta(
                        "$round · 저장 ${s.endedAt} · 수신 ${s.records.size}건 · 기록 표시 종료 " +
                            "${s.displayEndPressureBar?.let { "${Fmt.fixed(it, 1)} bar" } ?: "전체"} " +
                            "· 압력계 ${s.pressureId} · 디지털 게이지 ${s.gaugeId} · 변위 오프셋 ${Fmt.fixed(s.displacementOffset, 2)} mm",
                    ),
                    PdfBlock.SessionCurve(s),
                    PdfBlock.OpinionBox(opinion),
                ),
            )
            // Bar 표: 값이 하나라도 있는 행만
            val rows = s.barReadings.filter { row -> row.any { cell -> cell.isNotEmpty() } }
            // Rows whose cells are all empty were dropped above, so a session with no readings
            // gets one page showing only the placeholder.
            paged(rows, RAW_PAGE).forEachIndexed { i, pageRows ->
                val blocks = mutableListOf<PdfBlock>(
                    PdfBlock.Meta("$round · 저장 ${s.endedAt} · 기록 ID ${s.id} · $opinion"),
                    PdfBlock.Table(
                        listOf("L 압력 (bar)", "L 변위 (mm)", "D 압력 (bar)", "D 변위 (mm)"),
                        pageRows, placeholder = "저장된 Bar별 변위값이 없습니다.",
                    ),
                )
                // The ratio box is added only on the first Bar page and only once final analysis
                // is applied, so continuation pages carry the table alone.
                if (i == 0 && analysis.finalApplied) {
                    blocks += PdfBlock.OpinionBox("목표 대비 비율 / 허용 반력 범위: ${analysis.ratio.ifEmpty { "—" }}")
                }
                pages += PdfPage(
                    section = "$name 적용값${partLabel(i)}", title = "${s.bearingName} · 저장 시점 데이터",
                    footer = "Shaft Reaction Report", projectLabel = test.id, splitHeader = false,
                    blocks = blocks,
                )
            }
        }
        // 전체 회차 보정 이력
        val modifications = sessions.flatMap { s ->
            s.corrections.map {
                // Each correction is labelled with its session's round (falling back to the test
                // round) and bearing, because this table mixes entries from every session.
                listOf("${s.round.ifEmpty { test.round }} · ${s.bearingName}", it.time, it.worker, it.target, it.change)
            }
        }
        // Eight corrections per page; with none at all, one page with the placeholder is still
        // emitted.
        paged(modifications, CORR_PAGE).forEachIndexed { i, pageRows ->
            pages += PdfPage(
                section = "전체 회차 보정 이력${partLabel(i)}", title = "전체 회차 · 분석선 보정 이력",
                footer = "Shaft Reaction Report", projectLabel = test.id, splitHeader = false,
                blocks = listOf(
                    PdfBlock.Table(
                        listOf("회차 · 베어링", "시각", "작업자", "대상", "변경"), pageRows,
                        placeholder = "저장된 보정 이력이 없습니다.",
                    ),
                ),
            )
        }
        // 전체 회차 작업자 의견
        val summary = summaryFor(bearings, sessions)
        // With no final record, the decision shows "미확정", reason and opinion show "—", and the
        // worker falls back to the test's worker or "—".
        val fin = test.final
        pages += PdfPage(
            section = "전체 회차 작업자 의견", title = "전체 회차 · 결과 확정 및 작업자 의견",
            footer = "Shaft Reaction Report", projectLabel = test.id, splitHeader = false,
            blocks = listOf(
                PdfBlock.Table(
                    emptyList(),
                    listOf(
                        listOf("종합 판정", summary.overall),
                        listOf("재측정 여부", fin?.decision?.label ?: "미확정"),
                        listOf("재측정 사유", fin?.reason?.ifEmpty { "—" } ?: "—"),
                        listOf("최종 의견", fin?.opinion?.ifEmpty { "—" } ?: "—"),
                        listOf("작업자", fin?.worker ?: test.worker.ifEmpty { "—" }),
                        listOf("시험 수행일시", Fmt.dateTime(test.startedAt)),
                    ),
                    placeholder = "결과 확정 정보가 없습니다.",
                ),
            ),
        )
        // The file name embeds the current time stamp, so two exports of the same test get
        // different names.
        return PdfDoc(
            title = "전체 회차 PDF 미리보기", subtitle = "${test.project} · ${rounds}개 회차",
            pages = pages, fileName = "${test.id}_결과리포트_${Fmt.fileStamp(System.currentTimeMillis())}.pdf",
        )
    }

    // ── Sag 리포트 ──
    fun sag(
        testId: String, preferred: List<String>, exhaust: List<String>,
        man: List<String>, result: Sag.Result,
    ): PdfDoc {
        // The header is fixed at seven bearing columns, while each data row's length follows the
        // length of the list it is built from.
        val header = listOf("항목") + (1..7).map { "No.$it" }
        // The Maximum and Minimum rows are derived from each preferred value, with direction 1 and
        // -1 passed to Sag.derived; a blank derived result is shown as "—".
        val reference = listOf(
            listOf("Maximum SAG") + preferred.mapIndexed { i, _ ->
                Sag.derived(preferred.getOrElse(i) { "" }, 1).ifEmpty { "—" }
            },
            listOf("Preferred SAG") + preferred.map { it.ifEmpty { "—" } },
            listOf("Minimum SAG") + preferred.mapIndexed { i, _ ->
                Sag.derived(preferred.getOrElse(i) { "" }, -1).ifEmpty { "—" }
            },
            listOf("Measurement · Exhaust") + exhaust.map { it.ifEmpty { "—" } },
            listOf("Measurement · Man.") + man.map { it.ifEmpty { "—" } },
        )
        // Deviation flags become "OK", "OUT" or "—" per bearing, one row for each side.
        val judge = listOf("Exhaust side") + result.deviationExhaust.mapIndexed { i, _ ->
            sagJudge(result.deviationExhaust.getOrNull(i))
        }
        val judgeMan = listOf("Man. side") + result.deviationMan.mapIndexed { i, _ ->
            sagJudge(result.deviationMan.getOrNull(i))
        }
        // Six gaps between seven adjacent bearings, plus a final overall column filled by
        // sagLimit.
        val verticalHeader = listOf("측면", "1–2", "2–3", "3–4", "4–5", "5–6", "6–7", "종합")
        // Each side's row is its per-gap judgements followed by one limit text summarizing all of
        // them.
        val vertical = listOf(
            listOf("Exhaust side") + result.verticalExhaust.map { sagJudge(it) } +
                sagLimit(result.verticalExhaust),
            listOf("Man. side") + result.verticalMan.map { sagJudge(it) } + sagLimit(result.verticalMan),
        )
        // Page one holds three tables in order: reference and measured values, deviation
        // judgement, then vertical tolerance.
        val page1 = PdfPage(
            section = "SAG 기준·측정값", title = "SAG 기준 및 측정값", footer = "Shaft Reaction Monitor",
            projectLabel = testId, splitHeader = false,
            blocks = listOf(
                PdfBlock.Meta("단위 mm · Main Bearing No.1~7 · Fore → Aft"),
                PdfBlock.Table(header, reference, placeholder = ""),
                PdfBlock.Note("Deviation from SAG curve · 각 측정값이 해당 위치의 Minimum~Maximum SAG 범위에 있으면 OK"),
                PdfBlock.Table(header, listOf(judge, judgeMan), placeholder = ""),
                PdfBlock.Note("Vertical tolerance between 2 bearings · 인접 베어링 베드플레이트 값 차이 ≤ 0.10 mm"),
                PdfBlock.Table(verticalHeader, vertical, placeholder = ""),
            ),
        )
        val unit = "Max · Nominal · Min · Exhaust · Man. / 단위 mm"
        // Page two draws the SAG graph from the same result and prints its status text below.
        val page2 = PdfPage(
            section = "SAG 곡선", title = "Bedplate Deflection", footer = "Shaft Reaction Monitor",
            projectLabel = testId, splitHeader = false,
            blocks = listOf(
                PdfBlock.Meta(unit),
                PdfBlock.SagGraph(result),
                PdfBlock.Note(result.status),
            ),
        )
        return PdfDoc(
            title = "SAG PDF 미리보기", subtitle = "현재 SAG 입력값과 판정",
            pages = listOf(page1, page2),
            fileName = "${testId}_SAG_${Fmt.fileStamp(System.currentTimeMillis())}.pdf",
        )
    }

    /**
     * null means no judgement was possible; any non-true value prints "OUT". The crank report
     * reuses this for its per-cylinder ok flags.
     */
    private fun sagJudge(v: Boolean?): String = when (v) {
        null -> "—"; true -> "OK"; else -> "OUT"
    }
    /**
     * Delegates the overall text for a row of vertical checks to Sag.limitText.
     */
    private fun sagLimit(values: List<Boolean?>): String = Sag.limitText(values)

    // ── Crank 리포트 ──
    fun crank(
        testId: String, readings: Map<String, List<String>>, min: List<String>,
        max: List<String>, result: Crank.Result,
    ): PdfDoc {
        // getValue throws if readings lack a key from Crank.readingRows, so callers must supply
        // every row's key. A vertical value of null prints "—", and otherwise it is trimmed to 2
        // decimals.
        val rows = Crank.readingRows.map { row ->
            listOf(row.label, row.code) + readings.getValue(row.key).map { it.ifEmpty { "—" } }
        } + listOf(
            listOf("판정용 처짐값", "V") + result.cylinders.map { it.vertical?.let { v -> Fmt.trim(v, 2) } ?: "—" },
            listOf("허용 최소", "Min") + min.map { it.ifEmpty { "—" } },
            listOf("허용 최대", "Max") + max.map { it.ifEmpty { "—" } },
            listOf("판정", "") + result.cylinders.map { sagJudge(it.ok) },
        )
        // The crank report is a single page: one table with label and code columns before the six
        // cylinder columns, followed by the formula note and the result status.
        val page = PdfPage(
            section = "Crankshaft Deflection", title = "Crankshaft Deflection",
            footer = "Shaft Reaction Monitor", projectLabel = testId, splitHeader = false,
            blocks = listOf(
                PdfBlock.Meta("단위 1/100 mm · Cylinder No.1~6 · Fore → Aft"),
                PdfBlock.Table(
                    listOf("항목", "위치") + (1..6).map { "No.$it" }, rows, placeholder = "",
                ),
                PdfBlock.Note("처짐값 = Top − (B1 + B2) / 2 · Min ≤ 처짐값 ≤ Max이면 OK"),
                PdfBlock.Note(result.status),
            ),
        )
        // Like the other reports, the file name combines the test id with the export time stamp.
        return PdfDoc(
            title = "Crankshaft Deflection PDF 미리보기",
            subtitle = "현재 Crankshaft Deflection 입력값과 판정",
            pages = listOf(page),
            fileName = "${testId}_Crankshaft_${Fmt.fileStamp(System.currentTimeMillis())}.pdf",
        )
    }
}
