/*
 * Renders CrankshaftScreen and SagScreen directly on a ShaftViewModel and edits readings through
 * their text fields, checking the judged counts, messages and ViewModel values. The crank test
 * changes one Top reading and then clears it. The SAG test changes an exhaust reading and clears
 * it, then zooms, pans and opens full screen. Native graphics mode lets captureToImage return
 * drawn pixels, so the SAG curve can be measured by counting pixels of its colour.
 */
package com.dralaren.shaftreaction.ui.screens

import android.app.Application
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.toPixelMap
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.getBoundsInRoot
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.compose.ui.unit.dp
import androidx.test.core.app.ApplicationProvider
import com.dralaren.shaftreaction.theme.ChartColors
import com.dralaren.shaftreaction.theme.MainEngineShaftReactionTheme
import com.dralaren.shaftreaction.ui.app.GraphKind
import com.dralaren.shaftreaction.ui.app.ShaftViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SagCrankScreensTest {
    @get:Rule
    val compose = createComposeRule()
    /**
     * JUnit makes a new instance for each test, so each test gets its own ViewModel with default
     * readings.
     */
    private val vm = ShaftViewModel(ApplicationProvider.getApplicationContext<Application>())

    @Test
    fun crankReadingsGiveTheJudgedResult() {
        compose.setContent { MainEngineShaftReactionTheme { CrankshaftScreen(vm) } }
        compose.onNodeWithText("6개 실린더 판정 · OK 6개 · OUT 0개").assertExists()
        // Rows B1, M, T, …: the 14th input is No.2 Top. 60 − (0 + (−2)) / 2 = 61 > 42.
        compose.onAllNodes(hasSetTextAction())[13].performTextReplacement("60")
        // Key t holds the Top row, and index 1 is cylinder No.2.
        assertEquals("60", vm.crankReadings.getValue("t")[1])
        compose.onNodeWithText("61").assertExists()
        compose.onNodeWithText("OUT").assertExists()
        compose.onNodeWithText("6개 실린더 판정 · OK 5개 · OUT 1개").assertExists()
        // A blank Top reading leaves that cylinder unjudged.
        compose.onAllNodes(hasSetTextAction())[13].performTextReplacement("")
        compose.onNodeWithText("1개 실린더의 입력값 또는 Min·Max 범위를 확인해 주세요.").assertExists()
    }

    @Test
    @Config(qualifiers = "w1280dp-h1800dp") // tall enough to show the plot below both tables
    fun sagReadingsGiveResultPlotZoomAndFullscreen() {
        compose.setContent { MainEngineShaftReactionTheme { SagScreen(vm) } }
        compose.onNodeWithText("전체 판정 OK", substring = true).assertExists()
        // Counts pixels exactly equal to ChartColors.sagExhaust, so a drawn curve gives a large
        // count and a shorter curve a smaller one.
        val exhaustPixels = { compose.onRoot().captureToImage().toPixelMap().let { m -> (0 until m.width).sumOf { x -> (0 until m.height).count { y -> m[x, y] == ChartColors.sagExhaust } } } }
        val drawn = exhaustPixels()
        assertTrue(drawn > 100)

        // Exhaust No.4 far below Minimum SAG (−0.23): out of limit.
        val exhaustNo4 = 7 + 3
        // Index 7 + 3 = 10: seven fields come before the exhaust row, and index 3 in that row is
        // No.4, matching sagExhaust[3].
        compose.onAllNodes(hasSetTextAction())[exhaustNo4].performTextReplacement("-0.40")
        assertEquals("-0.40", vm.sagExhaust[3])
        compose.onNodeWithText("OUT 항목 확인 필요", substring = true).assertExists()
        assertTrue(compose.onAllNodesWithText("Outside limit").fetchSemanticsNodes().isNotEmpty())
        // A blank reading drops its point from the curve.
        compose.onAllNodes(hasSetTextAction())[exhaustNo4].performTextReplacement("")
        // With No.4 blank, 13 of the 14 readings remain.
        compose.onNodeWithText("측정값 13/14개 적용", substring = true).assertExists()
        assertTrue(exhaustPixels() < drawn)

        // Zoom in, pan the plot by dragging, then back to 100 %.
        compose.onNodeWithText("+").performClick()
        assertEquals(1.5, vm.sagZoom.scale, 0.0)
        val x = vm.sagZoom.x
        val plus = compose.onNodeWithText("+").getBoundsInRoot()
        compose.onRoot().performTouchInput {
            // The drag starts 200 px left of the + button and 150 dp below its top, inside the
            // plot, and moves 200 px left over 300 ms; dragging left raises sagZoom.x.
            val start = Offset(plus.left.toPx() - 200f, (plus.top + 150.dp).toPx())
            swipe(start, start - Offset(200f, 0f), durationMillis = 300)
        }
        compose.waitForIdle()
        assertTrue(vm.sagZoom.x > x)
        // The zoom label now reads 150%, and tapping it resets the scale to 1.0.
        compose.onNodeWithText("150%").performClick()
        assertEquals(1.0, vm.sagZoom.scale, 0.0)

        assertFalse(vm.graphFullscreen == GraphKind.SAG)
        compose.onNodeWithContentDescription("전체 화면").performClick()
        assertEquals(GraphKind.SAG, vm.graphFullscreen)
    }
}
