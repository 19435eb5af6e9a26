/*
 * Stand-in for the PDF backend the host lacks. android.graphics.pdf.PdfDocument has no native
 * writer under Robolectric (startPage throws "document is closed!"), so this Robolectric shadow
 * gives each page a Bitmap canvas (2 px per PDF point, scaled so callers draw in points) and
 * writeTo emits a plain PDF 1.4 file with one full-page RGB image per finished page.
 * Register it with @Config(shadows = [ShadowPdfDocument::class]) or shadows= in robolectric.properties;
 * the project's PdfRenderer.write then runs unchanged.
 */

package com.dralaren.shaftreaction.stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.pdf.PdfDocument
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import java.io.ByteArrayOutputStream
import java.io.OutputStream
import java.util.zip.DeflaterOutputStream

/**
 * Each page becomes a white bitmap at 2 px per point that callers draw on in points; finishPage
 * deflates it to RGB rows, and writeTo builds the catalog, the page tree and three objects per
 * page plus an xref, so unlike the real PdfDocument the file holds only images, never vector text.
 */
@Implements(PdfDocument::class)
class ShadowPdfDocument {
    private class PageImage(val info: PdfDocument.PageInfo, val widthPx: Int, val heightPx: Int, val rgb: ByteArray)

    private val finished = mutableListOf<PageImage>()
    private var current: Pair<PdfDocument.Page, Bitmap>? = null  // the started page and its image

    @Implementation
    protected fun startPage(info: PdfDocument.PageInfo): PdfDocument.Page {
        val bitmap = Bitmap.createBitmap(info.pageWidth * SCALE, info.pageHeight * SCALE, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap).apply {
            drawColor(Color.WHITE)
            scale(SCALE.toFloat(), SCALE.toFloat())
        }
        val page = ReflectionHelpers.callConstructor(
            PdfDocument.Page::class.java,
            ClassParameter.from(Canvas::class.java, canvas),
            ClassParameter.from(PdfDocument.PageInfo::class.java, info),
        )
        // Any unfinished page is overwritten here without error, whereas the real PdfDocument
        // throws when a page is started before the previous one is finished.
        current = page to bitmap
        return page
    }

    @Implementation
    protected fun finishPage(page: PdfDocument.Page) {
        val bitmap = checkNotNull(current).second
        val w = bitmap.width
        val h = bitmap.height
        val pixels = IntArray(w * h)
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h)
        val packed = ByteArrayOutputStream()
        DeflaterOutputStream(packed).use { z ->
            val row = ByteArray(w * 3)
            for (y in 0 until h) {
                for (x in 0 until w) {
                    val p = pixels[y * w + x]
                    row[x * 3] = (p shr 16).toByte()
                    row[x * 3 + 1] = (p shr 8).toByte()
                    row[x * 3 + 2] = p.toByte()
                }
                z.write(row)
            }
        }
        finished += PageImage(page.info, w, h, packed.toByteArray())
        bitmap.recycle()
        current = null
    }

    @Implementation
    protected fun writeTo(out: OutputStream) {
        val pdf = ByteArrayOutputStream()
        val offsets = mutableListOf<Int>()
        fun text(s: String) = pdf.write(s.toByteArray(Charsets.ISO_8859_1))
        fun obj(body: String, stream: ByteArray? = null) {
            offsets += pdf.size()
            text("${offsets.size} 0 obj\n$body\n")
            if (stream != null) {
                text("stream\n"); pdf.write(stream); text("\nendstream\n")
            }
            text("endobj\n")
        }
        text("%PDF-1.4\n%\u00e2\u00e3\u00cf\u00d3\n")
        obj("<< /Type /Catalog /Pages 2 0 R >>")
        obj("<< /Type /Pages /Kids [${finished.indices.joinToString(" ") { "${3 + it * 3} 0 R" }}] /Count ${finished.size} >>")
        finished.forEachIndexed { i, page ->
            val n = 3 + i * 3
            val w = page.info.pageWidth
            val h = page.info.pageHeight
            val draw = "q $w 0 0 $h 0 0 cm /Im0 Do Q".toByteArray(Charsets.ISO_8859_1)
            obj("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 $w $h] /Resources << /XObject << /Im0 ${n + 2} 0 R >> >> /Contents ${n + 1} 0 R >>")
            obj("<< /Length ${draw.size} >>", draw)
            obj(
                "<< /Type /XObject /Subtype /Image /Width ${page.widthPx} /Height ${page.heightPx} /ColorSpace /DeviceRGB " +
                    "/BitsPerComponent 8 /Filter /FlateDecode /Length ${page.rgb.size} >>",
                page.rgb,
            )
        }
        val xref = pdf.size()
        text("xref\n0 ${offsets.size + 1}\n0000000000 65535 f \n")
        offsets.forEach { text("%010d 00000 n \n".format(it)) }
        text("trailer\n<< /Size ${offsets.size + 1} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n")
        pdf.writeTo(out)
    }

    @Implementation
    protected fun close() {
        current?.second?.recycle()
        current = null
        finished.clear()
    }

    private companion object {
        const val SCALE = 2
    }
}
