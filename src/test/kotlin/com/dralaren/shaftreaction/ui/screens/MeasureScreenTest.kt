/*
 * Runs measurement rounds through MeasureScreen alone, without MainActivity. ready builds a
 * ShaftViewModel on the application, enters one bearing through enterOneBearingOnStandIns, and
 * composes the measure or data screen according to the ViewModel's current screen. feed sets a
 * pressure and a displacement on GaugeStandIn and runs it for 300 ms before the UI assertions.
 * Native graphics mode lets captureToImage return drawn pixels, which fittedLinePixels counts to
 * tell whether the fitted lines appeared. The ViewModel is constructed directly instead of through
 * ViewModelProvider.
 */
package com.dralaren.shaftreaction.ui.screens

import android.app.Application
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.toPixelMap
import androidx.compose.ui.test.click
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.getBoundsInRoot
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.unit.dp
import androidx.test.core.app.ApplicationProvider
import com.dralaren.shaftreaction.shaft.Phase
import com.dralaren.shaftreaction.stubs.GaugeStandIn
import com.dralaren.shaftreaction.theme.ChartColors
import com.dralaren.shaftreaction.theme.MainEngineShaftReactionTheme
import com.dralaren.shaftreaction.ui.app.MeasurePhase
import com.dralaren.shaftreaction.ui.app.Screen
import com.dralaren.shaftreaction.ui.app.ShaftViewModel
import com.dralaren.shaftreaction.ui.app.enterOneBearingOnStandIns
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import kotlin.math.max

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MeasureScreenTest {
    @get:Rule
    val compose = createComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()

    /** One M/E(FWD) bearing (1–10 tf, factor 1) on the stand-in gauges, set up and entered as a user does. */
    private fun ready(): ShaftViewModel {
        // Installed before the ViewModel is created so that it takes this application's
        // repository.
        GaugeStandIn.install(app)
        val vm = ShaftViewModel(app)
        vm.enterOneBearingOnStandIns(GaugeStandIn::run)
        assertEquals(Screen.MEASURE, vm.screen)
        compose.setContent {
            // Choosing by vm.screen lets saving the analysis switch to DataScreen inside the same
            // composition.
            MainEngineShaftReactionTheme { if (vm.screen == Screen.DATA) DataScreen(vm) else MeasureScreen(vm) }
        }
        return vm
    }

    private fun feed(bar: Double, mm: Double) {
        GaugeStandIn.setPressureBar(bar)
        GaugeStandIn.setDisplacementMm(mm)
        GaugeStandIn.run(300)
        compose.waitForIdle()
    }

    private fun click(text: String) {
        compose.onNodeWithText(text).performClick()
        compose.waitForIdle()
    }

    /**
     * Counts only pixels exactly equal to ChartColors.lineL, so blended edge pixels are missed and
     * the test compares counts instead of expecting a fixed number.
     */
    private fun fittedLinePixels(): Int =
        compose.onRoot().captureToImage().toPixelMap().let { map ->
            (0 until map.width).sumOf { x -> (0 until map.height).count { y -> map[x, y] == ChartColors.lineL } }
        }

    @Test
    fun measurementRoundThroughTheScreen() {
        val vm = ready()
        // Lowering is refused before this round's lifting.
        click("Lowering 시작")
        assertEquals(MeasurePhase.ENDED, vm.measurePhase)
        assertTrue(vm.notices.toasts.any { it.message == "같은 회차에서 Lifting 측정 후 Lowering을 시작해 주세요." })
        val linesBefore = fittedLinePixels()

        // Lifts off at 100 bar, settles at 65 bar from the same top point; samples fall between the 10 bar rows.
        click("Lifting 시작")
        assertEquals(MeasurePhase.LIFTING, vm.measurePhase)
        // Samples at 5, 25, …, 205 bar; displacement stays 0 up to 100 bar, and 205 bar gives (205
        // − 100) × 0.001 = 0.105 mm.
        for (bar in 5..205 step 20) feed(bar.toDouble(), max(0.0, (bar - 100) * 0.001))
        click("Lifting 종료")
        click("Lowering 시작")
        assertEquals(MeasurePhase.LOWERING, vm.measurePhase)
        // The same pressures going down; 185 bar gives (185 − 65) × 0.00075 = 0.09 mm, and 205 bar
        // again gives 0.105 mm.
        for (bar in 205 downTo 5 step 20) feed(bar.toDouble(), max(0.0, (bar - 65) * 0.00075))
        click("Lowering 종료")
        assertEquals(MeasurePhase.ENDED, vm.measurePhase)

        assertEquals(100.0, vm.slopes[Phase.LIFTING]!!.start.x, 0.01)
        assertEquals(65.0, vm.slopes[Phase.LOWERING]!!.start.x, 0.01)
        // More than 50 extra line pixels show that the fitted lines were drawn after the round.
        assertTrue(fittedLinePixels() > linesBefore + 50)
        // 82.5 bar × 70.85 cm² = 58.45 kN = 5.96 tf, inside 1–10 tf.
        compose.onNodeWithText("5.96 tf").assertExists()
        compose.onNodeWithText("잠정 OK").assertExists()

        // Common end: pick mode, then one tap in the middle of the plot.
        click("공통 종료점 선택")
        val title = compose.onNodeWithText("분석 그래프").getBoundsInRoot()
        val zoom = compose.onNodeWithText("100%").getBoundsInRoot()
        compose.onRoot().performTouchInput {
            // x is halfway between the title's left edge and 8 dp past the zoom label's right
            // edge, y is 192 dp below the zoom label's top; both come from bounds, so the tap
            // follows the layout.
            val x = (title.left + zoom.right + 8.dp) / 2
            click(Offset(x.toPx(), (zoom.top - 8.dp + 200.dp).toPx()))
        }
        compose.waitForIdle()
        assertNotNull(vm.sharedEndPressure)
        compose.onNodeWithText(vm.rangeStatus).assertExists()

        // The 200 bar row caught L at the 205 bar sample and D at the 185 bar one; L is corrected by hand.
        val row = vm.barTable.rows.indexOfFirst { it.lBar == 200.0 }
        // The row shows the 0.105 and 0.09 readings from the samples above, to four decimals.
        assertEquals("0.1050" to "0.0900", vm.barTable.rows[row].lValue to vm.barTable.rows[row].dValue)
        compose.onNode(hasScrollToIndexAction()).performScrollToIndex(row)
        // onLast takes the last matching editable field; replacing its text marks the L value as
        // entered by hand.
        compose.onAllNodes(hasText("0.1050") and hasSetTextAction()).onLast().performTextReplacement("0.2")
        assertTrue(vm.barTable.rows[row].lManual)
        assertEquals(listOf(Triple(Phase.LIFTING, 200.0, 0.2)), vm.barTable.manualPoints())

        click("분석 저장")
        assertEquals(Screen.DATA, vm.screen)
        // The saved session is the newest in the list and carries the reaction that was shown
        // before saving.
        val session = vm.sessions.last()
        assertEquals("M/E(FWD)" to "5.96 tf", session.bearingName to session.analysisResult.reaction)
        compose.onNodeWithText("데이터·이력").assertExists()
        assertTrue(compose.onAllNodesWithText("5.96 tf").fetchSemanticsNodes().isNotEmpty())
    }

    @Test
    fun setZeroZeroesTheGauge() {
        val vm = ready()
        // At 0 bar and 1.5 mm, the live reading is shown with three decimals.
        feed(0.0, 1.5)
        compose.onNodeWithText("1.500 mm").assertExists()
        click("SET 0")
        // Runs GaugeStandIn again so that a reading taken after the zero command reaches the
        // screen.
        GaugeStandIn.run(300)
        compose.waitForIdle()
        compose.onNodeWithText("0.000 mm").assertExists()
        assertEquals(0.0, vm.live.displacement, 0.0)
        assertTrue(vm.notices.log.any { it.message.endsWith("게이지를 0으로 설정했습니다.") })
    }
}
