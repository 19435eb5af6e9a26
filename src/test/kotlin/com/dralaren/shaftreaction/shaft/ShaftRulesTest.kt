/*
 * Checks the pure shaft calculations without Android. It covers reaction from pressure and area,
 * the received-line fit, percent and absolute verdict bands, and averaging the lifting and
 * lowering lines into one outcome. It also covers the SAG and crankshaft tables, round verdicts
 * over sessions, and unit and number formatting. Two builders make the inputs. bearing gives a
 * BearingSnapshot with factor 1.0 and, by default, a percent band of 1000 kN ± 10 %. session wraps
 * a verdict in an otherwise empty Session.
 */
package com.dralaren.shaftreaction.shaft

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ShaftRulesTest {
    private fun bearing(
        mode: ReactionMode = ReactionMode.PERCENT,
        target: Double? = 1000.0,
        tolerance: Int = 10,
        min: Double? = null,
        max: Double? = null,
    ) = BearingSnapshot(1, "#1", mode, targetKn = target, tolerance = tolerance, minReactionKn = min, maxReactionKn = max, factor = 1.0)

    /**
     * The positional arguments give area 500, the default bearing, no records and no end pressure.
     * The phase pairs are empty, and there are no corrections or bar readings. Only the name, the
     * verdict and its final flag vary.
     */
    private fun session(name: String, verdict: String, final: Boolean = true) = Session(
        "S-$name", 1, "1차", 0L, "", name, "g", "p", 500.0, bearing(), emptyList(), null,
        PhasePair(null, null), PhasePair(null, null), emptyList(), AnalysisResultText("1.00", "", verdict, final), emptyList()
    )

    @Test fun reactionFromPressureIsBarTimesAreaInKn() {
        // 300 bar × 500 cm² × 0.01 = 1500 kN. A negative pressure gives NaN instead of a reaction.
        assertEquals(1500.0, reactionFromPressure(300.0, 500.0), 1e-9)
        assertTrue(reactionFromPressure(-1.0, 500.0).isNaN())
    }

    @Test fun fitGivesTheLiftOffInterceptAndRejectsTooFewSamples() {
        // displacement = 0.002 * (p - 100): lift-off at 100 bar
        var stats = AnalysisStats()
        listOf(120.0, 150.0, 200.0, 250.0, 300.0).forEach { stats = stats.add(it, 0.002 * (it - 100)) }
        // The fitted line starts where it meets zero displacement, (100, 0), not at the lowest
        // sample of 120. It ends at the highest pressure, 300.
        val line = fitReceivedLine(stats)!!
        assertEquals(100.0, line.start.x, 1e-6)
        assertEquals(0.0, line.start.y, 0.0)
        assertEquals(300.0, line.end.x, 1e-6)
        // Two samples are too few to fit a line, so the result is null.
        assertNull(fitReceivedLine(AnalysisStats().add(1.0, 0.1).add(50.0, 0.2)))
    }

    @Test fun percentToleranceBandIsTargetPlusMinusPercent() {
        val item = bearing(tolerance = 10)
        // 10 % of 1000 kN gives a band of 900 to 1100. 1050 lies inside with a ratio of 1050 /
        // 1000 = 105 %, while 1150 lies outside.
        assertEquals(900.0 to 1100.0, reactionRange(item))
        assertEquals("OK", evaluateBearingReaction(1050.0, item).verdict)
        assertEquals(105.0, evaluateBearingReaction(1050.0, item).ratio!!, 1e-9)
        assertEquals("NG", evaluateBearingReaction(1150.0, item).verdict)
    }

    @Test fun absoluteRangeJudgesInclusiveBoundsAndNeedsBoth() {
        val item = bearing(ReactionMode.ABSOLUTE, target = null, min = 100.0, max = 200.0)
        // 200 kN equals the maximum and still passes, so the bounds are inclusive. Absolute mode
        // gives no ratio.
        val ok = evaluateBearingReaction(200.0, item)
        assertEquals("OK", ok.verdict)
        assertNull(ok.ratio)
        assertEquals("NG", evaluateBearingReaction(250.0, item).verdict)
        // Without a maximum the range is incomplete, so the verdict waits instead of judging.
        assertEquals("판정 대기", evaluateBearingReaction(150.0, item.copy(maxReactionKn = null)).verdict)
        // The position name picks the default mode: "M/E (Fwd)" gets an absolute range and "#3" a
        // percent band.
        assertEquals(ReactionMode.ABSOLUTE, defaultReactionMode("M/E (Fwd)"))
        assertEquals(ReactionMode.PERCENT, defaultReactionMode("#3"))
    }

    @Test fun outcomeAveragesBothLinesIntoTheReaction() {
        val lift = SlopeLine(PlotPoint(100.0, 0.0), PlotPoint(300.0, 0.4))
        val lower = SlopeLine(PlotPoint(80.0, 0.0), PlotPoint(280.0, 0.4))
        val outcome = computeAnalysisOutcome(PhasePair(lift, lower), bearing(target = 450.0), 500.0, finalApplied = false)
        // lift-off 90 bar x 500 cm2 = 450 kN
        assertEquals(450.0, outcome.reactionKn, 1e-9)
        // With finalApplied false, a passing verdict is only provisional. When the lowering line
        // is missing, no verdict is given at all.
        assertEquals("잠정 OK", outcome.verdictText)
        assertEquals(true, outcome.passed)
        assertEquals("분석 대기", computeAnalysisOutcome(PhasePair(lift, null), bearing(), 500.0, true).verdictText)
    }

    @Test fun sagJudgesDeviationAndCompleteness() {
        val ok = Sag.calculate(Sag.preferredDefaults, Sag.exhaustDefaults, Sag.manDefaults)
        assertTrue(ok.allOk)
        // Setting the fourth exhaust reading to -0.40 takes it out of tolerance. That fails the
        // exhaust side and puts OUT in the status.
        val out = Sag.calculate(Sag.preferredDefaults, Sag.exhaustDefaults.toMutableList().also { it[3] = "-0.40" }, Sag.manDefaults)
        assertEquals(false, out.exhaustOk)
        assertTrue(out.status.contains("OUT"))
        // A single non-numeric preferred value makes the whole calculation invalid.
        assertEquals(false, Sag.calculate(Sag.preferredDefaults.map { "x" }, Sag.exhaustDefaults, Sag.manDefaults).valid)
    }

    @Test fun crankJudgesEachCylinderAndCountsInvalidInput() {
        val readings = Crank.readingRows.associate { it.key to it.defaults }
        val result = Crank.calculate(readings, Crank.minDefaults, Crank.maxDefaults)
        // The default readings give a vertical of -40.5 for the first cylinder, and all 6
        // cylinders are within limits.
        assertEquals(-40.5, result.cylinders[0].vertical!!, 1e-9)
        assertEquals(6, result.okCount)
        // Both near-bottom readings at 2: Top 10 less their mean is 8.
        val bottoms = readings + mapOf("b1" to List(6) { "2" }, "b2" to List(6) { "2" }, "t" to List(6) { "10" })
        assertEquals(8.0, Crank.calculate(bottoms, Crank.minDefaults, Crank.maxDefaults).cylinders[0].vertical!!, 1e-9)
        // A blank first Top reading leaves one cylinder without a result, and the status begins by
        // counting that one cylinder.
        val bad = Crank.calculate(readings + ("t" to listOf("", "26", "16", "11", "-3", "99")), Crank.minDefaults, Crank.maxDefaults)
        assertTrue(bad.status.startsWith("1개 실린더"))
    }

    @Test fun roundVerdictNeedsEveryBearingJudged() {
        // The round is OK only if every bearing is final and OK. Any NG asks for a remeasure, and
        // any verdict not yet final keeps the round in analysis.
        assertEquals("OK", roundVerdict(listOf(session("#1", "OK"), session("#2", "OK"))).verdict)
        assertEquals("재측정 필요", roundVerdict(listOf(session("#1", "NG"), session("#2", "OK"))).verdict)
        assertEquals("분석 중", roundVerdict(listOf(session("#1", "OK"), session("#2", "잠정 OK", final = false))).verdict)
    }

    @Test fun unitsAndNumbersFormat() {
        // 2.8 kgf/cm² × 0.980665 = 2.745862 bar. text converts back to the unit with one decimal.
        assertEquals(2.745862, PressureUnit.KGF.toBar(2.8), 1e-9)
        assertEquals("2.8 kgf/cm²", PressureUnit.KGF.text(2.745862, 1))
        // grouped keeps up to 2 decimals and drops trailing zeros. fixed never shows a negative
        // zero, and trim drops a zero fraction.
        assertEquals("1,234.5", Fmt.grouped(1234.5, 2))
        assertEquals("0.000", Fmt.fixed(-0.0004, 3))
        assertEquals("5", Fmt.trim(5.0, 2))
    }
}
