/*
 * Checks MainActivity's report screen against the state that seedSavedSession stores: the summary
 * and data tabs, the result-confirmation form, and the CSV zip export. Each test starts on the
 * report tab through the @Before click, which runs after FreshViewModelFactory and the activity
 * rule have run in order.
 */
package com.dralaren.shaftreaction.ui.screens

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import com.dralaren.shaftreaction.MainActivity
import com.dralaren.shaftreaction.shaft.RemeasureDecision
import com.dralaren.shaftreaction.ui.app.ShaftViewModel
import com.dralaren.shaftreaction.stubs.SavePicker
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.util.zip.ZipInputStream

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp-land")
class ReportScreenTest {
    init { seedSavedSession() }
    @get:Rule(order = 0) val fresh = FreshViewModelFactory
    @get:Rule(order = 1) val app = createAndroidComposeRule<MainActivity>()
    @get:Rule val dir = TemporaryFolder()

    /**
     * .let { } returns Unit as JUnit requires; index 0 because the tab label can occur more than
     * once.
     */
    @Before fun openReport() = app.onAllNodesWithText("리포트")[0].performClick().let { }

    @Test fun tabsShowSummaryVerdictsAndSavedResults() {
        app.onNodeWithText("21.50 tf").assertExists()          // bearing summary: final reaction and ratio
        app.onNodeWithText("98.0%").assertExists()
        assertTrue(app.onAllNodesWithText("OK").fetchSemanticsNodes().size >= 2)   // overall KPI + verdicts
        app.onNodeWithText("회차·적용 데이터").performClick()
        app.onNodeWithText("21.50 tf").assertExists()
        // The data tab lists the one session that was seeded.
        app.onNodeWithText("저장 1건", substring = true).assertExists()
    }

    @Test fun confirmTabSavesDecisionReasonAndOpinion() {
        app.onNodeWithText("결과 확정").performClick()
        // Choosing not required and then required leaves REQUIRED, which needs a reason before the
        // result can be saved.
        app.onNodeWithText("불필요").performClick()
        app.onNodeWithText("필요").performClick()
        app.onNodeWithText("4 · 결과 저장").performScrollTo().performClick()
        // With the reason still empty, the save is refused and this message is shown.
        app.onNodeWithText("재측정 사유를 입력해야 결과를 저장할 수 있습니다.").assertExists()
        // Field 0 is the reason and field 1 the opinion, as the saved record checked below
        // confirms.
        app.onAllNodes(hasSetTextAction())[0].performTextInput("M/E(FWD) 반력 재확인")
        app.onAllNodes(hasSetTextAction())[1].performTextInput("재측정 후 확정")
        app.onNodeWithText("4 · 결과 저장").performScrollTo().performClick()
        app.onNodeWithText("결과 저장 완료").assertExists()
        // final is read from the active test after saving, and !! fails the test if nothing was
        // stored.
        val saved = ViewModelProvider(app.activity)[ShaftViewModel::class.java].activeTest.final!!
        assertEquals(listOf(RemeasureDecision.REQUIRED, "M/E(FWD) 반력 재확인", "재측정 후 확정"), listOf(saved.decision, saved.reason, saved.opinion))
    }

    @Test fun exportsAllRoundsAsCsvZip() {
        app.onNodeWithText("전체 CSV").performClick()
        app.waitForIdle()
        val files = SavePicker.answer(app.activity, dir.root).also { app.waitForIdle() }
        // generateSequence stops at the first null nextEntry, so names holds every entry in
        // archive order.
        val names = ZipInputStream(files.single().inputStream()).use { zip -> generateSequence { zip.nextEntry?.name }.toList() }
        assertTrue(names.toString(), files.single().name.endsWith(".zip") && names.isNotEmpty() && names.all { it.endsWith(".csv") })
    }
}
