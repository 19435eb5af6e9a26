package com.dralaren.shaftreaction.ui.screens

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.dralaren.shaftreaction.theme.MainEngineShaftReactionTheme
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.util.zip.ZipInputStream

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp-land")
class DataScreenTest {
    @get:Rule val compose = createComposeRule()
    private val vm = viewModelWithSavedSession()

    @Test fun listsSavedSessionItsRecordsAndSelectedRecord() {
        compose.setContent { MainEngineShaftReactionTheme { DataScreen(vm) } }
        compose.onNodeWithText("이 시험에 저장된 측정 기록이 없습니다.").assertExists()
        compose.onAllNodesWithText("M/E(FWD)")[1].performScrollTo().performClick()   // [0] is the export table's bearing cell
        // display end 9 + 9 of 10 + 10 readings
        compose.onNodeWithText("선택 구간 18/20건", substring = true).performScrollTo()
        compose.onNodeWithText("61.6").performScrollTo().performClick()   // load of the 40 bar lifting reading, 40 × 153.9 × 0.01 kN
        compose.onNodeWithText("변위 원본 0.0200 mm · 오프셋 0.0000 mm · 적용값 0.0205 mm", substring = true).assertExists()
        compose.onNodeWithText("전체 원시값").performScrollTo().performClick()
        compose.onNodeWithText("전체 원시값 20/20건", substring = true).assertExists()
    }

    @Test fun exportsXlsxPerBearingAndPerSession() {
        val exports = vm.collectExports()
        compose.setContent { MainEngineShaftReactionTheme { DataScreen(vm) } }
        compose.onNodeWithText("전체 회차 Excel").performScrollTo().performClick()
        compose.onNodeWithText("Excel 저장").performScrollTo().performClick()
        compose.waitUntil { exports.size == 2 }
        exports.forEach { request ->
            assertTrue(request.fileName.endsWith(".xlsx"))
            val entries = ZipInputStream(request.bytes().inputStream()).use { zip -> generateSequence { zip.nextEntry?.name }.toList() }
            assertTrue(entries.toString(), "xl/workbook.xml" in entries)
        }
        assertEquals(listOf(true, false), exports.map { "전체회차" in it.fileName })
    }
}
