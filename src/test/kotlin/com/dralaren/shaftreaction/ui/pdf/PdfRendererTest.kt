/*
 * Renders the report, SAG and crankshaft PDF models both to bitmaps and to PDF bytes, and checks
 * each. The models come from PdfModels, and the report uses sessions built by savedSession. Each
 * page drawn by PdfRenderer.render must carry enough ink. PdfRenderer.write must produce a file
 * whose page count matches the model, with one image per page. A second test checks that the
 * cover's test period ends at the latest saved session, whatever the list order.
 */
package com.dralaren.shaftreaction.ui.pdf

import android.graphics.Bitmap
import androidx.test.core.app.ApplicationProvider
import com.dralaren.shaftreaction.shaft.Crank
import com.dralaren.shaftreaction.shaft.Fmt
import com.dralaren.shaftreaction.shaft.Sag
import com.dralaren.shaftreaction.shaft.TestRecord
import com.dralaren.shaftreaction.stubs.ShadowPdfDocument
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.ByteArrayOutputStream

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [ShadowPdfDocument::class])
class PdfRendererTest {
    private val renderer = PdfRenderer(ApplicationProvider.getApplicationContext())
    private val day = 86_400_000L
    /**
     * The record's start time anchors the session dates used below.
     */
    private val test = TestRecord(1, "T-001", false, "H1234", "홍길동", "1차", 1, 1_700_000_000_000, listOf(testBearing))

    /** Share of non-white pixels in the page body below the header. */
    private fun ink(bitmap: Bitmap): Double {
        // Skipping the top eighth leaves the header out, and sampling every third pixel each way
        // keeps the count small. -1 is opaque white.
        val top = bitmap.height / 8
        var dark = 0; var all = 0
        for (y in top until bitmap.height step 3) for (x in 0 until bitmap.width step 3) {
            all++; if (bitmap.getPixel(x, y) != -1) dark++
        }
        return dark.toDouble() / all
    }

    @Test fun reportSagAndCrankPagesRenderAndWriteAsPdf() {
        // Two saved sessions, one day and three days after the start.
        val sessions = listOf(savedSession(testBearing, test.startedAt + day), savedSession(testBearing, test.startedAt + 3 * day))
        val docs = listOf(
            PdfModels.report(test, listOf(testBearing), sessions),
            PdfModels.sag("T-001", Sag.preferredDefaults, Sag.exhaustDefaults, Sag.manDefaults,
                Sag.calculate(Sag.preferredDefaults, Sag.exhaustDefaults, Sag.manDefaults)),
            PdfModels.crank("T-001", Crank.readingRows.associate { it.key to it.defaults }, Crank.minDefaults, Crank.maxDefaults,
                Crank.calculate(Crank.readingRows.associate { it.key to it.defaults }, Crank.minDefaults, Crank.maxDefaults)),
        )
        // cover, round summary, 2 × (curve + Bar page), corrections, opinion; SAG table + graph; crank table
        assertEquals(listOf(8, 2, 1), docs.map { it.pages.size })
        docs.forEach { doc ->
            doc.pages.indices.forEach { i ->
                assertTrue("${doc.title} p${i + 1}", ink(renderer.render(doc, i, 600)) > 0.01)
            }
            val out = ByteArrayOutputStream()
            renderer.write(doc, out)
            val pdf = String(out.toByteArray(), Charsets.ISO_8859_1)
            assertTrue(pdf.startsWith("%PDF-") && pdf.trimEnd().endsWith("%%EOF"))
            // The page tree's count must equal the model's page count, and each page is embedded
            // as exactly one image.
            assertEquals("/Count ${doc.pages.size}", Regex("/Count \\d+").find(pdf)!!.value)
            assertEquals(doc.pages.size, Regex("/Subtype /Image").findAll(pdf).count())
        }
    }

    @Test fun coverPeriodRunsFromTestStartToLastSavedSession() {
        // The sessions are listed newest first, yet the period must still end three days after the
        // start.
        val sessions = listOf(savedSession(testBearing, test.startedAt + 3 * day), savedSession(testBearing, test.startedAt + day))
        val cover = PdfModels.report(test, listOf(testBearing), sessions).pages.first()
        // The cover's second block is the table that holds the test period row.
        val period = (cover.blocks[1] as PdfBlock.Table).rows.first { it[0] == "시험 기간" }[1]
        assertEquals("${Fmt.date(test.startedAt)} ~ ${Fmt.date(test.startedAt + 3 * day)}", period)
    }
}
