package com.dralaren.shaftreaction.ui.screens

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.dralaren.shaftreaction.shaft.RemeasureDecision
import com.dralaren.shaftreaction.theme.MainEngineShaftReactionTheme
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.util.zip.ZipInputStream

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp-land")
class ReportScreenTest {
    @get:Rule val compose = createComposeRule()
    private val vm = viewModelWithSavedSession()

    @Before fun host() = compose.setContent { MainEngineShaftReactionTheme { ReportScreen(vm) } }

    @Test fun tabsShowSummaryVerdictsAndSavedResults() {
        compose.onNodeWithText("21.50 tf").assertExists()          // bearing summary: final reaction and ratio
        compose.onNodeWithText("98.0%").assertExists()
        compose.onAllNodesWithText("OK").fetchSemanticsNodes().let { assertTrue(it.size >= 2) }   // overall KPI + verdicts
        compose.onNodeWithText("회차·적용 데이터").performClick()
        compose.onNodeWithText("21.50 tf").assertExists()
        compose.onNodeWithText("저장 1건", substring = true).assertExists()
    }

    @Test fun confirmTabSavesDecisionReasonAndOpinion() {
        compose.onNodeWithText("결과 확정").performClick()
        compose.onNodeWithText("불필요").performClick()
        compose.onNodeWithText("필요").performClick()
        compose.onNodeWithText("4 · 결과 저장").performScrollTo().performClick()
        compose.onNodeWithText("재측정 사유를 입력해야 결과를 저장할 수 있습니다.").assertExists()
        compose.onAllNodes(hasSetTextAction())[0].performTextInput("M/E(FWD) 반력 재확인")
        compose.onAllNodes(hasSetTextAction())[1].performTextInput("재측정 후 확정")
        compose.onNodeWithText("4 · 결과 저장").performScrollTo().performClick()
        compose.onNodeWithText("결과 저장 완료").assertExists()
        val saved = vm.activeTest.final!!
        assertEquals(listOf(RemeasureDecision.REQUIRED, "M/E(FWD) 반력 재확인", "재측정 후 확정"), listOf(saved.decision, saved.reason, saved.opinion))
    }

    @Test fun exportsAllRoundsAsCsvZip() {
        val exports = vm.collectExports()
        compose.onNodeWithText("전체 CSV").performClick()
        compose.waitUntil { exports.isNotEmpty() }
        assertEquals("application/zip", exports.single().mimeType)
        val names = ZipInputStream(exports.single().bytes().inputStream()).use { zip -> generateSequence { zip.nextEntry?.name }.toList() }
        assertTrue(names.toString(), names.isNotEmpty() && names.all { it.endsWith(".csv") })
    }
}
