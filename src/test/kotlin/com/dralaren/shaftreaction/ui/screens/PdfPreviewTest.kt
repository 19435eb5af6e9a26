package com.dralaren.shaftreaction.ui.screens

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.dralaren.shaftreaction.stubs.ShadowPdfDocument
import com.dralaren.shaftreaction.theme.MainEngineShaftReactionTheme
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-land", shadows = [ShadowPdfDocument::class])
class PdfPreviewTest {
    @get:Rule val compose = createComposeRule()
    private val vm = viewModelWithSavedSession()

    @Before fun host() = compose.setContent { MainEngineShaftReactionTheme { vm.pdfPreview?.let { PdfPreviewOverlay(vm, it) } } }

    private fun pageImageShown(n: Int) =
        compose.waitUntil(20_000) { compose.onAllNodesWithContentDescription("${n}페이지").fetchSemanticsNodes().isNotEmpty() }

    @Test fun reportPreviewPagesNavigateSaveAndClose() {
        val exports = vm.collectExports()
        compose.runOnIdle { vm.openReportPdf() }
        val pages = vm.pdfPreview!!.pages.size
        compose.onNodeWithText("1 · 표지").assertExists()
        pageImageShown(1)
        compose.onNodeWithText("다음 페이지").performClick()
        compose.onNodeWithText("${pages}페이지 미리보기 · 2페이지 표시").assertExists()
        pageImageShown(2)
        compose.onNodeWithText("PDF로 저장").performClick()
        compose.waitUntil { exports.isNotEmpty() }
        val pdf = String(exports.single().bytes(), Charsets.ISO_8859_1)
        assertEquals("application/pdf /Count $pages", "${exports.single().mimeType} ${Regex("/Count \\d+").find(pdf)!!.value}")
        compose.runOnIdle { vm.onExported(exports.single().fileName, true) }
        compose.onNodeWithText("${exports.single().fileName} 저장 완료").assertExists()
        compose.onNodeWithText("미리보기 닫기").performClick()
        compose.runOnIdle { assertNull(vm.pdfPreview) }
    }

    @Test fun sagAndCrankPreviewsListAndRenderTheirPages() {
        compose.runOnIdle { vm.openSagPdf() }
        compose.onNodeWithText("1 · SAG 기준·측정값").assertExists()
        compose.onNodeWithText("2 · SAG 곡선").assertExists()
        pageImageShown(1)
        compose.runOnIdle { vm.openCrankPdf() }
        compose.onNodeWithText("1 · Crankshaft Deflection").assertExists()
        pageImageShown(1)
    }
}
