package com.dralaren.shaftreaction.ui.screens

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import com.dralaren.shaftreaction.theme.MainEngineShaftReactionTheme
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp-land")
class DataScreenTest {
    @get:Rule val compose = createComposeRule()
    private val vm = viewModelWithSavedSession()

    @Test fun listsSavedSessionItsRecordsAndSelectedRecord() {
        compose.setContent { MainEngineShaftReactionTheme { DataScreen(vm) } }
        compose.onAllNodesWithText("M/E(FWD)")[1].performScrollTo().performClick()   // [0] is the export table's bearing cell
        compose.onNodeWithText("M/E(FWD) · AA:BB:CC:DD:EE:01 · 선택 구간").assertExists()   // session detail
        // display end 9 + 9 of 10 + 10 readings; the last visible one is selected until a row is tapped
        compose.onNodeWithText("선택 구간 18/20건", substring = true).assertExists()
        compose.onNodeWithText("변위 원본 0.0255 mm", substring = true).assertExists()
        compose.onNodeWithText("61.6").performSemanticsAction(SemanticsActions.OnClick)   // 40 bar lifting reading: 40 × 153.9 × 0.01 kN
        compose.onNodeWithText("변위 원본 0.0200 mm · 오프셋 0.0000 mm · 적용값 0.0205 mm", substring = true).assertExists()
        compose.onNodeWithText("전체 원시값").performScrollTo().performClick()
        compose.onNodeWithText("전체 원시값 20/20건", substring = true).assertExists()
    }

    @Test fun exportsXlsxPerBearingAndPerSession() {
        val exports = vm.collectExports()
        compose.setContent { MainEngineShaftReactionTheme { DataScreen(vm) } }
        compose.onNode(hasText("전체 회차 Excel") and hasClickAction()).performScrollTo().performClick()
        compose.onNodeWithText("Excel 저장").performScrollTo().performClick()
        compose.waitUntil { exports.size == 2 }
        exports.forEach { request ->
            assertTrue(request.fileName.endsWith(".xlsx"))
            val xlsx = String(request.bytes(), Charsets.ISO_8859_1)
            assertTrue(xlsx.startsWith("PK") && "xl/workbook.xml" in xlsx)
        }
        assertEquals(listOf(true, false), exports.map { "전체회차" in it.fileName })
    }
}
