/*
 * Opens the PDF previews of the report, SAG and crankshaft screens on the state that
 * seedSavedSession stores, pages through them, and saves the report through SavePicker.
 * ShadowPdfDocument is registered as a Robolectric shadow, and native graphics mode lets page
 * images be drawn. The seed and the rule order match the other MainActivity tests.
 */
package com.dralaren.shaftreaction.ui.screens

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import com.dralaren.shaftreaction.MainActivity
import com.dralaren.shaftreaction.ui.app.ShaftViewModel
import com.dralaren.shaftreaction.stubs.SavePicker
import com.dralaren.shaftreaction.stubs.ShadowPdfDocument
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-land", shadows = [ShadowPdfDocument::class])
class PdfPreviewTest {
    init { seedSavedSession() }
    @get:Rule(order = 0) val fresh = FreshViewModelFactory
    @get:Rule(order = 1) val app = createAndroidComposeRule<MainActivity>()
    @get:Rule val dir = TemporaryFolder()

    private fun pageImageShown(n: Int) =
        app.waitUntil(20_000) { app.onAllNodesWithContentDescription("${n}페이지").fetchSemanticsNodes().isNotEmpty() }

    @Test fun reportPreviewPagesNavigateSaveThroughThePickerAndClose() {
        app.onAllNodesWithText("리포트")[0].performClick()
        app.onNodeWithText("PDF 생성").performClick()
        app.onNodeWithText("1 · 표지").assertExists()
        pageImageShown(1)
        app.onNodeWithText("다음 페이지").performClick()
        // The expected page count is read from the ViewModel's preview instead of being fixed.
        val pages = ViewModelProvider(app.activity)[ShaftViewModel::class.java].pdfPreview!!.pages.size
        app.onNodeWithText("${pages}페이지 미리보기 · 2페이지 표시").assertExists()
        pageImageShown(2)
        app.onNodeWithText("PDF로 저장").performClick()
        app.waitForIdle()
        val file = SavePicker.answer(app.activity, dir.root).single().also { app.waitForIdle() }
        val pdf = String(file.readBytes(), Charsets.ISO_8859_1)
        // The file must start with %PDF, and its first /Count entry must equal the preview's page
        // count; ISO-8859-1 keeps each byte as one char for the regex.
        assertEquals("%PDF /Count $pages", "${pdf.take(4)} ${Regex("/Count \\d+").find(pdf)!!.value}")
        app.onNodeWithText("${file.name} 저장 완료").assertExists()
        app.onNodeWithText("미리보기 닫기").performClick()
        // Closing the preview removes its page list, cover entry included.
        app.onNodeWithText("1 · 표지").assertDoesNotExist()
    }

    @Test fun sagAndCrankPreviewsListAndRenderTheirPages() {
        app.onAllNodesWithText("SAG")[0].performClick()
        app.onNodeWithText("PDF 저장").performClick()
        app.onNodeWithText("1 · SAG 기준·측정값").assertExists()
        app.onNodeWithText("2 · SAG 곡선").assertExists()
        pageImageShown(1)
        app.onNodeWithText("미리보기 닫기").performClick()
        app.onNodeWithText("크랭크축").performClick()
        app.onNodeWithText("PDF 저장").performClick()
        app.onNodeWithText("1 · Crankshaft Deflection").assertExists()
        pageImageShown(1)
    }
}
