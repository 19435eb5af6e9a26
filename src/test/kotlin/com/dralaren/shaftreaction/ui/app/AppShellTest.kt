/*
 * Exercises the whole app through MainActivity on a landscape 1280 × 800 dp screen. It covers
 * navigation from the rail, opening the instrument monitor from the app bar and returning with
 * back, and a PDF export through SavePicker into a temporary folder. PdfDocument is shadowed by
 * ShadowPdfDocument so the saved export can be checked as a PDF file.
 */
package com.dralaren.shaftreaction.ui.app

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.dralaren.shaftreaction.MainActivity
import com.dralaren.shaftreaction.stubs.SavePicker
import com.dralaren.shaftreaction.ui.screens.FreshViewModelFactory
import com.dralaren.shaftreaction.stubs.ShadowPdfDocument
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp-land", shadows = [ShadowPdfDocument::class])
class AppShellTest {
    /**
     * Order 0 makes this the outer rule, so it is in place before the order-1 rule launches the
     * activity.
     */
    @get:Rule(order = 0) val fresh = FreshViewModelFactory
    @get:Rule(order = 1) val app = createAndroidComposeRule<MainActivity>()
    @get:Rule val dir = TemporaryFolder()

    @Test fun startsOnOverviewAndTheRailOpensEveryScreen() {
        // 작업 홈 stands in the rail, the app bar and the overview's headline
        app.onAllNodesWithText("작업 홈").assertCountEquals(3)
        // Measure opens only once the bearing conditions and gauges are set (MeasureScreenTest)
        (Screen.entries - Screen.MEASURE).reversed().forEach { screen ->
            app.onAllNodesWithText(screen.shortLabel)[0].performClick()
            // When the short and full labels are equal, index 0 is the rail's own copy, so the app
            // bar's copy is index 1.
            app.waitForIdle()
            // the rail keeps the short label; the app bar shows the full one
            app.onAllNodesWithText(screen.fullLabel)[if (screen.shortLabel == screen.fullLabel) 1 else 0].assertExists()
        }
    }

    @Test fun theInstrumentMonitorOpensFromTheAppBarAndBackReturns() {
        app.onNodeWithText("계측기 모니터").performClick()
        app.onNodeWithText("SYLVAC · Ralston LC20").assertExists()
        // Back goes through the activity's dispatcher. A home label count of three again shows the
        // overview is back.
        app.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        app.onAllNodesWithText("작업 홈").assertCountEquals(3)
    }

    @Test fun anExportReachesThePickerAndWritesTheFile() {
        app.onNodeWithText("크랭크축").performClick()
        app.onNodeWithText("PDF 저장").performClick()
        app.onNodeWithText("PDF로 저장").performClick()
        app.waitForIdle()
        // The picker is answered with the temporary folder, and the result is the list of files
        // written there.
        val files = SavePicker.answer(app.activity, dir.root)
        app.waitForIdle()
        assertEquals(1, files.size)
        assertTrue(files[0].name.endsWith(".pdf"))
        // The first four bytes must be the PDF header.
        assertEquals("%PDF", files[0].readBytes().copyOf(4).decodeToString())
        // Opening the notification panel must show the saved-file message.
        app.onNodeWithText("알림 •").performClick()
        app.onAllNodesWithText("파일을 저장했습니다", substring = true)[0].assertExists()
    }
}
