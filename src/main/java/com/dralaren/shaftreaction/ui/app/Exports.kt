package com.dralaren.shaftreaction.ui.app

import com.dralaren.shaftreaction.shaft.Fmt
import com.dralaren.shaftreaction.shaft.Session
import com.dralaren.shaftreaction.shaft.TestRecord
import com.dralaren.shaftreaction.shaft.reactionFromPressure
import org.dhatim.fastexcel.Workbook
import java.io.OutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * Saved sessions as tables: the first 「전체 수신값」 holds every pressure/displacement reading, one
 * row each; the second 「최종값 요약」 holds one row per session with its final values. Each table is
 * one CSV file in the ZIP bundle and one sheet in the XLSX workbook.
 */
object Exports {
    /** Cells are String or Double; a Double is written as a number in XLSX. */
    class Table(val name: String, val header: List<String>, val rows: List<List<Any>>)

    fun tables(sessions: List<Session>, test: TestRecord): List<Table> {
        val readings = sessions.flatMap { s ->
            s.records.mapIndexed { i, r ->
                listOf(
                    test.id, s.bearingName, s.round.ifEmpty { test.round }, s.id, (i + 1).toDouble(),
                    Fmt.dateTimeSeconds(r.time), r.phase.label, r.pressure, r.rawDisplacement,
                    r.displacementOffset, r.displacement, reactionFromPressure(r.pressure, s.area),
                )
            }
        }
        val summary = sessions.map { s ->
            listOf(
                test.id, test.project, test.worker, s.bearingName, s.round.ifEmpty { test.round }, s.id,
                s.endedAt, s.gaugeId, s.pressureId, s.area, s.records.size.toDouble(),
                s.analysisResult.reaction, s.analysisResult.ratio, s.analysisResult.verdict,
                if (s.analysisResult.finalApplied) "적용" else "미적용",
            )
        }
        return listOf(
            Table(
                "전체 수신값",
                listOf(
                    "Test ID", "베어링", "회차", "저장 기록", "순번", "수신 시각", "구간", "압력 (bar)",
                    "원시 변위 (mm)", "오프셋 (mm)", "적용 변위 (mm)", "환산 하중 (kN)",
                ),
                readings,
            ),
            Table(
                "최종값 요약",
                listOf(
                    "Test ID", "프로젝트", "작업자", "베어링", "회차", "저장 기록", "저장 시각", "디지털 게이지",
                    "압력계", "유효 면적", "전체 수신 수", "최종 반력", "목표 대비 / 허용 범위", "판정", "최종 적용",
                ),
                summary,
            ),
        )
    }

    /** Characters file systems reject are replaced with '_'. */
    fun safeName(name: String): String = name.replace(Regex("[\\\\/:*?\"<>|\\p{Cntrl}]"), "_").trim()

    /** Test ID, bearing and either [suffix] or the session's round and save time. */
    fun baseName(session: Session, test: TestRecord, suffix: String? = null): String =
        listOf(
            test.id, session.bearingName,
            suffix ?: "${session.round.ifEmpty { test.round }}_${Fmt.fileStamp(session.savedAt)}",
        ).joinToString("_")

    /** A ZIP with one UTF-8 CSV (with BOM, for Excel) per table. The stream is left open. */
    fun writeCsvBundle(tables: List<Table>, output: OutputStream) {
        val zip = ZipOutputStream(output)
        tables.forEach { table ->
            zip.putNextEntry(ZipEntry("${safeName(table.name)}.csv"))
            val text = (listOf(table.header) + table.rows).joinToString("\r\n", prefix = "\uFEFF", postfix = "\r\n") { row ->
                row.joinToString(",") { csvCell(it) }
            }
            zip.write(text.toByteArray(Charsets.UTF_8))
            zip.closeEntry()
        }
        zip.finish()
    }

    private fun csvCell(value: Any): String {
        val text = if (value is Double) cellNumber(value) else value.toString()
        return if (text.any { it == ',' || it == '"' || it == '\n' || it == '\r' }) "\"${text.replace("\"", "\"\"")}\"" else text
    }

    /** NaN and infinities (e.g. a load with no area) are written as an empty cell. */
    private fun cellNumber(value: Double): String = if (value.isFinite()) Fmt.js(value) else ""

    /** One worksheet per table, header in the first row. */
    fun writeXlsx(tables: List<Table>, output: OutputStream) {
        val workbook = Workbook(output, "ShaftReaction", "1.0")
        tables.forEach { table ->
            val sheet = workbook.newWorksheet(table.name)
            table.header.forEachIndexed { c, title -> sheet.value(0, c, title) }
            table.rows.forEachIndexed { r, row ->
                row.forEachIndexed { c, value ->
                    when {
                        value is Double && value.isFinite() -> sheet.value(r + 1, c, value)
                        value is Double -> Unit
                        else -> sheet.value(r + 1, c, value.toString())
                    }
                }
            }
        }
        workbook.finish()
    }
}
