/*
 * Opens MainActivity's data screen on the state that seedSavedSession stores, then checks the
 * session detail, the record selection and the two Excel exports. The seed runs in the
 * constructor, ahead of the ordered rules: FreshViewModelFactory (order 0) clears the factory,
 * then the activity (order 1) starts on that state. TemporaryFolder receives the files that
 * SavePicker writes when it answers the save dialog.
 */
package com.dralaren.shaftreaction.ui.screens

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import com.dralaren.shaftreaction.MainActivity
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

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp-land")
class DataScreenTest {
    init { seedSavedSession() }
    @get:Rule(order = 0) val fresh = FreshViewModelFactory
    @get:Rule(order = 1) val app = createAndroidComposeRule<MainActivity>()
    @get:Rule val dir = TemporaryFolder()

    @Before fun openData() = app.onAllNodesWithText("데이터")[0].performClick().let { }

    @Test fun listsSavedSessionItsRecordsAndSelectedRecord() {
        app.onAllNodesWithText("M/E(FWD)")[1].performScrollTo().performClick()   // [0] is the export table's bearing cell
        app.onNodeWithText("M/E(FWD) · AA:BB:CC:DD:EE:01 · 선택 구간").assertExists()   // session detail
        // display end 9 + 9 of 10 + 10 readings; the last visible one is selected until a row is tapped
        app.onNodeWithText("선택 구간 18/20건", substring = true).assertExists()
        app.onNodeWithText("변위 원본 0.0255 mm", substring = true).assertExists()
        app.onNodeWithText("61.6").performSemanticsAction(SemanticsActions.OnClick)   // 40 bar lifting reading: 40 × 153.9 × 0.01 kN
        app.onNodeWithText("변위 원본 0.0200 mm · 오프셋 0.0000 mm · 적용값 0.0205 mm", substring = true).assertExists()
        // Switching to all raw readings raises the count from the 18 in the selected range to all
        // 20.
        app.onNodeWithText("전체 원시값").performScrollTo().performClick()
        app.onNodeWithText("전체 원시값 20/20건", substring = true).assertExists()
    }

    @Test fun exportsXlsxPerBearingAndPerSession() {
        // The two export buttons are used in turn; after each click SavePicker answers the picker
        // into the temporary folder and returns the files it wrote, which flatMap joins in button
        // order.
        val files = listOf(hasText("전체 회차 Excel") and hasClickAction(), hasText("Excel 저장")).flatMap { button ->
            app.onNode(button).performScrollTo().performClick()
            app.waitForIdle()
            SavePicker.answer(app.activity, dir.root).also { app.waitForIdle() }
        }
        assertEquals(listOf(true, false), files.map { "전체회차" in it.name })
        files.forEach { file ->
            val xlsx = String(file.readBytes(), Charsets.ISO_8859_1)
            assertTrue(file.name, file.name.endsWith(".xlsx") && xlsx.startsWith("PK") && "xl/workbook.xml" in xlsx)
        }
    }
}
