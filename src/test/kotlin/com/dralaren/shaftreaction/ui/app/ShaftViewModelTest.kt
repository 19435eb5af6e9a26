/*
 * Tests ShaftViewModel end to end on the app's Application under Robolectric. It covers bearing
 * layout edits, condition input checks, a measured lifting and lowering round with its fit and
 * verdict, and the bar table. It also covers saving analyses and final results, CSV and XLSX
 * exports, and reloading the saved state file. Measurement tests start from ready, which sets up
 * one bearing on GaugeStandIn. measureRound then feeds pressure and displacement pairs through
 * feed, with 300 ms between pairs. Persistence is checked by building a second ShaftViewModel once
 * saved has waited for the debounced state file.
 */
package com.dralaren.shaftreaction.ui.app

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.dralaren.shaftreaction.shaft.Phase
import com.dralaren.shaftreaction.shaft.Tone
import com.dralaren.shaftreaction.stubs.GaugeStandIn
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration
import java.util.zip.ZipFile
import kotlin.math.max

@RunWith(RobolectricTestRunner::class)
class ShaftViewModelTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    /** One M/E(FWD) bearing (absolute range 1–10 tf, factor 1) on the stand-in gauges, devices applied, on the measure screen. */
    private fun ready(): ShaftViewModel {
        GaugeStandIn.install(app)
        val vm = ShaftViewModel(app)
        // GaugeStandIn::run serves as the settle function, so the setup's waits advance the
        // gauges' time.
        vm.enterOneBearingOnStandIns(GaugeStandIn::run)
        assertEquals(Screen.MEASURE, vm.screen)
        return vm
    }

    private fun feed(bar: Double, mm: Double) {
        GaugeStandIn.setPressureBar(bar)
        GaugeStandIn.setDisplacementMm(mm)
        // 300 ms per pair lets both the new pressure and the new displacement arrive before the
        // next pair is set.
        GaugeStandIn.run(300)
    }

    /** Lifting lifts off at 100 bar, lowering settles at 90 bar: both lines fit exactly. */
    private fun measureRound(vm: ShaftViewModel) {
        vm.toggleLifting()
        assertEquals(MeasurePhase.LIFTING, vm.measurePhase)
        // Displacement stays 0 up to 100 bar, then rises 0.001 mm per bar, reaching 0.1 mm at 200
        // bar.
        for (bar in 0..200 step 10) feed(bar.toDouble(), max(0.0, (bar - 100) * 0.001))
        // This second toggle stops lifting before lowering starts. Each phase is a start toggle
        // followed by a stop toggle.
        vm.toggleLifting()
        vm.toggleLowering()
        assertEquals(MeasurePhase.LOWERING, vm.measurePhase)
        // Lowering mirrors lifting with the knee at 90 bar, giving for example 0.06 mm at 150 bar.
        for (bar in 200 downTo 0 step 10) feed(bar.toDouble(), max(0.0, (bar - 90) * 0.001))
        vm.toggleLowering()
    }

    @Test
    fun newTestAndBearingLayoutEdits() {
        val vm = ShaftViewModel(app)
        // A fresh view model starts with the LNGC layout.
        assertEquals(ShipType.LNGC.template, vm.bearings.map { it.position })
        val firstId = vm.activeTest.id
        vm.requestNewTest()
        assertTrue(vm.newTestDialog)
        // requestNewTest only opens the dialog. Confirming starts a test with a new id and returns
        // to setup.
        vm.confirmNewTest()
        assertNotEquals(firstId, vm.activeTest.id)
        assertEquals(Screen.SETUP, vm.screen)

        vm.changeShipType(ShipType.LPGC)
        assertEquals(ShipType.LPGC.template, vm.bearings.map { it.position })
        vm.selectSetupBearing(vm.bearings[1])
        // The selection stays with M/E(AFT) through both moves and the rename. That is why removal
        // drops the bearing now named No.2.
        vm.moveSelectedForward()
        assertEquals(listOf("M/E(AFT)", "M/E(FWD)"), vm.bearings.take(2).map { it.position })
        vm.moveSelectedAft()
        assertEquals("M/E(AFT)", vm.bearings[1].position)
        // Names are trimmed.
        vm.renameBearing(vm.bearings[1], " No.2 ")
        assertEquals("No.2", vm.bearings[1].position)
        vm.removeSelectedBearing()
        assertEquals(listOf("M/E(FWD)", "FLY WHEEL", "I/S", "FWD S/TUBE"), vm.bearings.map { it.position })
        assertEquals("4", vm.bearingCountText)
        vm.bearingCountText = "25"
        // 25 is capped at 20 bearings, and the added bearings are named by number, up to "Bearing
        // 20".
        vm.applyBearingCount()
        assertEquals(20, vm.bearings.size)
        assertEquals("Bearing 20", vm.bearings.last().position)
    }

    @Test
    fun conditionInputsFlagTheirFields() {
        val vm = ShaftViewModel(app)
        val percent = vm.bearings.first { it.position == "I/S(FWD)" }
        vm.selectMeasurementBearing(percent)
        vm.onTargetInput("abc")
        assertTrue(vm.targetInvalid)
        assertEquals("0보다 큰 톤수를 입력해 주세요.", vm.notices.fieldErrors["target"])
        // A negative target is replaced by 0 in the field text.
        vm.onTargetInput("-3")
        assertEquals("0", vm.targetText)

        // Factor errors show when the bearing is asked for measurement.
        vm.onTargetInput("50")
        assertNull(vm.notices.fieldErrors["target"])
        // Starting with no factor set stays on the bearing-select screen and flags the factor
        // field.
        vm.startSelectedBearing()
        assertEquals(Screen.BEARING_SELECT, vm.screen)
        assertTrue(vm.factorInvalid)
        assertEquals("0보다 큰 숫자를 입력해 주세요.", vm.notices.fieldErrors["factor"])
        vm.onFactorInput("1.2")
        // The factor is written onto the bearing object itself.
        assertEquals(1.2, percent.factor!!, 0.0)

        val absolute = vm.bearings.first { it.position == "M/E(FWD)" }
        vm.selectMeasurementBearing(absolute)
        // true sets the minimum and false the maximum. A maximum of 2 under a minimum of 5 is
        // invalid until it becomes 8.
        vm.onRangeInput(true, "5")
        vm.onRangeInput(false, "2")
        assertTrue(vm.rangeInvalid)
        assertEquals("최대값은 최소값 이상이어야 합니다.", vm.notices.fieldErrors["range"])
        vm.onRangeInput(false, "8")
        assertFalse(vm.rangeInvalid)
        assertNull(vm.notices.fieldErrors["range"])
        // Range inputs are in tf and are stored in kN: 8 × 9.80665.
        assertEquals(8 * 9.80665, absolute.maxReactionKn!!, 1e-9)
    }

    @Test
    fun measurementRoundFitsReactionAndVerdict() {
        val vm = ready()
        measureRound(vm)
        assertEquals(MeasurePhase.ENDED, vm.measurePhase)
        // Records from both phases are kept. The peak is the highest fed pressure, 200 bar.
        assertEquals(setOf(Phase.LIFTING, Phase.LOWERING), vm.records.map { it.phase }.toSet())
        assertEquals(200.0, vm.peakPressureBar, 0.01)
        assertEquals("1차", vm.activeTest.round)
        // The fitted lines start at the knees of the fed data, 100 and 90 bar.
        assertEquals(100.0, vm.slopes.lifting!!.start.x, 0.01)
        assertEquals(90.0, vm.slopes.lowering!!.start.x, 0.01)
        // 95 bar × 70.85 cm² × 0.01 = 67.31 kN = 6.86 tf, inside 1–10 tf.
        val outcome = vm.analysisOutcome()
        assertEquals("6.86 tf", outcome.reactionText)
        // Before saving, the passing verdict is provisional. The copy saved in
        // savedAnalysisFinalResultAndExports reads plain OK.
        assertEquals("잠정 OK", outcome.verdictText)
        assertEquals(true, outcome.passed)
    }

    @Test
    fun barTableCapturesCrossings() {
        val vm = ready()
        vm.changeBarInterval(50)
        // A custom 125 bar row is added next to the 50 bar interval rows, and the input field is
        // cleared.
        vm.customBarText = "125"
        vm.addBarRow()
        assertEquals("", vm.customBarText)
        measureRound(vm)
        val rows = vm.barTable.rows.associateBy { it.lBar }
        // A lifting value is taken at the first reading at or past the row's pressure. For 125 bar
        // that reading is at 130, where displacement is 0.030 mm.
        assertEquals("0.0300", rows[125.0]!!.lValue)
        assertEquals("0.1000", rows[200.0]!!.lValue)
        // dValue is the lowering side: 0.06 mm at 150 bar.
        assertEquals("0.0600", rows[150.0]!!.dValue)
        val edited = rows[150.0]!!
        // A hand edit marks the lifting value as manual.
        vm.editBarValue(edited, Phase.LIFTING, "0.5")
        assertTrue(edited.lManual)
        vm.deleteBarRow(rows[125.0]!!)
        assertFalse(vm.barTable.rows.any { it.lBar == 125.0 })
    }

    @Test
    fun savedAnalysisFinalResultAndExports() {
        val vm = ready()
        measureRound(vm)
        // Saving moves to the data screen and stores exactly one snapshot holding the round's
        // records.
        vm.saveAnalysis()
        assertEquals(Screen.DATA, vm.screen)
        val saved = vm.reportSnapshots.single()
        assertTrue(saved.isSaveSnapshot)
        assertEquals(vm.records.toList(), saved.records)
        assertEquals("OK", saved.analysisResult.verdict)
        assertEquals("6.86 tf", saved.analysisResult.reaction)

        vm.navigate(Screen.REPORT)
        // Saving the final result with no opinion leaves the report status BAD. With an opinion it
        // is stored and the status turns GOOD.
        vm.saveFinalResult()
        assertEquals(Tone.BAD, vm.reportStatus().tone)
        vm.onFinalOpinion("반력 양호")
        vm.saveFinalResult()
        assertEquals("반력 양호", vm.activeTest.final!!.opinion)
        assertEquals(Tone.GOOD, vm.reportStatus().tone)
        assertTrue(vm.finalButtonDone)

        val requests = mutableListOf<ExportRequest>()
        // The Unconfined dispatcher runs the collector on the calling thread, so the two exports
        // requested next are collected before it is cancelled.
        val collecting = CoroutineScope(Dispatchers.Unconfined).launch { vm.exports.collect { requests += it } }
        vm.exportAllCsv()
        vm.exportSessionXlsx(saved)
        collecting.cancel()
        assertEquals(listOf("application/zip", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"), requests.map { it.mimeType })
        assertFalse(requests[1].fileName.contains('/'))

        val csv = unzip(requests[0])
        // Exports are zip files, and unzip maps each entry name to its text. The readings CSV has
        // a header plus one line per record, and its first data line carries the bearing and the
        // round.
        val readings = csv.getValue("전체 수신값.csv").trim().lines()
        assertEquals(saved.records.size + 1, readings.size)
        assertTrue(readings[1].contains(",M/E(FWD),1차,"))
        // The summary holds a header and one row for the single saved session.
        assertEquals(2, csv.getValue("최종값 요약.csv").trim().lines().size)

        val xlsx = unzip(requests[1])
        // The workbook has two sheets, and the first has a header row plus one row per record.
        assertEquals(2, Regex("<sheet ").findAll(xlsx.getValue("xl/workbook.xml")).count())
        assertEquals(saved.records.size + 1, Regex("<row ").findAll(xlsx.getValue("xl/worksheets/sheet1.xml")).count())
    }

    @Test
    fun stateSurvivesANewViewModel() {
        val vm = ready()
        measureRound(vm)
        vm.saveAnalysis()
        // The project number reaches the stored test through syncActiveTestMetadata. saved then
        // waits until the file contains it.
        vm.projectText = "H9999"
        vm.syncActiveTestMetadata()
        saved("H9999")

        // A second view model reads the state file back.
        val again = ShaftViewModel(app)
        assertEquals(vm.activeTest, again.activeTest)
        assertEquals("H9999", again.projectText)
        // Only the single bearing set up by ready comes back, not the default layout.
        assertEquals(listOf("M/E(FWD)"), again.bearings.map { it.position })
        assertEquals(vm.reportSnapshots.toList(), again.reportSnapshots.toList())
        assertNotNull(again.sessions.firstOrNull { it.isSaveSnapshot })
    }

    @Test
    fun olderSnapshotIsMigrated() {
        val vm = ShaftViewModel(app)
        val gaugeId = "00:11:22:33:44:02"
        // Assigning a gauge and requesting a save writes the state file. Once it names the gauge,
        // it is rewritten as version 1 with a bearing offset of 0.05.
        vm.assignGauge(vm.bearings[0], gaugeId)
        vm.requestSave()
        val file = saved(gaugeId)
        // A version-1 file kept the displacement offset on the bearing.
        file.writeText(file.readText().replace("\"version\":2", "\"version\":1").replace("\"displacementOffset\":0.0", "\"displacementOffset\":0.05"))

        val again = ShaftViewModel(app)
        // On loading, the bearing's old offset is moved onto the gauge the bearing was assigned
        // to.
        assertEquals(0.05, again.gaugeOffset(gaugeId), 0.0)
    }

    private fun unzip(request: ExportRequest): Map<String, String> {
        // The request is streamed into a temp file so ZipFile can open it. A leading BOM is
        // stripped from each entry so comparisons see plain text.
        val file = File.createTempFile("export", ".zip").also { out -> out.outputStream().use { request.write(app, it) } }
        return ZipFile(file).use { zip ->
            zip.entries().toList().associate { it.name to zip.getInputStream(it).readBytes().toString(Charsets.UTF_8).removePrefix("\uFEFF") }
        }
    }

    /** Lets the debounced save run and waits for its file to hold [text]. */
    private fun saved(text: String): File {
        val file = File(app.filesDir, "shaft-monitor-state.json")
        // Advances the main looper 700 ms so the debounced save fires. It then polls every 20 ms,
        // up to 200 times (about 4 s), for the file to hold the text, and returns the file either
        // way.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700))
        repeat(200) { if (!(file.exists() && text in file.readText())) Thread.sleep(20) }
        return file
    }
}
