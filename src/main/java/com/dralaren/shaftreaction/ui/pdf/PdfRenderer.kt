/*
 * Turns a paged document model into drawings on an Android Canvas, either as a white-backed
 * preview Bitmap of one page or as a multi-page PDF stream scaled to A4 points. Both entry points
 * scale the canvas so that one unit is one content pixel, then hand each page to drawPage.
 * drawPage first measures every block into a Laid, which is a height plus a draw closure that
 * takes a position. It then sums the gaps and heights, shrinks the whole stack uniformly if it
 * overflows the padded area, and draws the blocks top to bottom. Tables and the two charts are
 * built the same way, with each chart drawn in a fixed design box scaled to the available width.
 */
package com.dralaren.shaftreaction.ui.pdf

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import androidx.core.content.res.ResourcesCompat
import androidx.core.graphics.withTranslation
import com.dralaren.shaftreaction.R
import com.dralaren.shaftreaction.shaft.Fmt
import com.dralaren.shaftreaction.shaft.Phase
import com.dralaren.shaftreaction.shaft.Sag
import com.dralaren.shaftreaction.shaft.Session
import com.dralaren.shaftreaction.shaft.zoomAxisValues
import java.io.OutputStream
import kotlin.math.max
import kotlin.math.min

/**
 * 문서 모델을 캔버스에 직접 드로잉한다.
 * 저장(write / PdfDocument)과 미리보기(render / Bitmap) 양쪽이 같은 drawPage() 좌표를 사용한다.
 */
internal class PdfRenderer(private val context: Context) {

    /** 페이지 1장을 widthPx 폭의 비트맵으로 PAGE_W×PAGE_H 비율을 유지해 렌더한다 */
    fun render(doc: PdfDoc, index: Int, widthPx: Int): Bitmap {
        // Int divided by Float gives a Float scale. For example, widthPx 396 gives a scale of
        // about 1.0001, and the height is ceil(560 × 1.0001) = 561, so rounding up keeps the last
        // content row from being cut off.
        val scale = widthPx / PAGE_W
        val heightPx = kotlin.math.ceil(PAGE_H * scale).toInt()
        val bitmap = Bitmap.createBitmap(widthPx, heightPx, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        // An ARGB_8888 bitmap starts fully transparent, and drawPage paints no page background, so
        // the preview needs this white fill.
        canvas.drawColor(Color.WHITE)
        canvas.scale(scale, scale)
        // index must lie in 0 until pages.size, or the list lookup throws. The total page count is
        // passed on for the "n / total" footer.
        drawPage(canvas, doc.pages[index], index, doc.pages.size)
        return bitmap
    }

    /**
     * Writes one PDF page per model page and then serialises the whole document. The finally block
     * releases the PdfDocument even if drawing or writing throws; the output stream itself is left
     * open for the caller.
     */
    fun write(doc: PdfDoc, out: OutputStream) {
        val pdf = PdfDocument()
        try {
            doc.pages.forEachIndexed { index, page ->
                val info = PdfDocument.PageInfo.Builder(A4_W, A4_H, index + 1).create()
                val pdfPage = pdf.startPage(info)
                val canvas = pdfPage.canvas
                // 콘텐츠 PX(PAGE_W×PAGE_H)를 A4 포인트에 맞춰 스케일
                canvas.scale(A4_W / PAGE_W, A4_H / PAGE_H)
                drawPage(canvas, page, index, doc.pages.size)
                // PdfDocument allows only one open page, so each page must be finished before the
                // next startPage.
                pdf.finishPage(pdfPage)
            }
            // Serialising happens only after every page is finished.
            pdf.writeTo(out)
        } finally {
            pdf.close()
        }
    }

    // ── 레이아웃 (좌표 없는 블록 단위 측정) ──────────────────────────────
    private class Laid(val height: Float, val draw: (Canvas, Float, Float) -> Unit)

    /**
     * Every call builds a new TextPaint, so later changes such as textAlign in the charts never
     * leak into other blocks.
     */
    private fun paint(size: Float, face: Typeface, color: Int): TextPaint =
        TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            textSize = size
            typeface = face
            this.color = color
        }

    /**
     * Width is clamped to at least 1 because StaticLayout needs a positive width; very narrow
     * cells (width - pad*2 ≤ 0) still get a layout. lineHeight is a multiplier passed to
     * setLineSpacing, and includePad false keeps the height to the lines alone.
     */
    private fun text(value: String, paint: TextPaint, width: Float,
                     lineHeight: Float = 1.3f, align: Layout.Alignment = Layout.Alignment.ALIGN_NORMAL): StaticLayout =
        StaticLayout.Builder.obtain(value, 0, value.length, paint, max(1f, width).toInt())
            .setAlignment(align)
            .setLineSpacing(0f, lineHeight)
            .setIncludePad(false)
            .build()

    private fun textBlock(value: String, paint: TextPaint, width: Float,
                          lineHeight: Float = 1.3f, align: Layout.Alignment = Layout.Alignment.ALIGN_NORMAL): Laid {
        val layout = text(value, paint, width, lineHeight, align)
        // The height is known before any position exists, which is what lets drawPage total the
        // page before drawing. The draw closure translates so that the layout's top-left lands on
        // (x, y).
        return Laid(layout.height.toFloat()) { c, x, y ->
            c.withTranslation(x, y) { layout.draw(this) }
        }
    }

    // ── 페이지 렌더 ──────────────────────────────────────────────────────
    private fun drawPage(canvas: Canvas, page: PdfPage, index: Int, total: Int) {
        // The content box sits inside a PAD margin: 395.96 − 48 ≈ 347.96 wide and 560 − 48 = 512
        // tall.
        val x0 = PAD
        val y0 = PAD
        val contentW = PAGE_W - PAD * 2
        val contentH = PAGE_H - PAD * 2

        // Each pair is the gap above a block plus the block itself, in drawing order.
        val laids = mutableListOf<Pair<Float, Laid>>() // 선행 여백 + 블록

        // Cover-style page: a centered mark, a centered large title, then centered meta lines and
        // narrowed tables.
        if (page.splitHeader) {
            laids += 0f to coverMark()
            laids += 22f to textBlock(
                page.title, paint(24f, bold, INK), contentW, 1.25f, Layout.Alignment.ALIGN_CENTER,
            )
            // cursor holds the gap for the next block. The first block gets 8 and every later one
            // gets 10, while a table adds 24 on top: a table right after the title gets 32, and
            // later tables get 34.
            var cursor = 8f
            page.blocks.forEach { block ->
                val laid = when (block) {
                    is PdfBlock.Meta -> textBlock(block.text, paint(10f, regular, META), contentW, 1.3f, Layout.Alignment.ALIGN_CENTER)
                    is PdfBlock.Table -> {
                        cursor += 24f
                        // The table takes 78% of the width and is shifted right by half the
                        // leftover, about 38.3 px, so it is centered.
                        val tableW = contentW * 0.78f
                        val table = table(block, tableW)
                        Laid(table.height) { c, x, y -> table.draw(c, x + (contentW - tableW) / 2f, y) }
                    }
                    else -> layoutBlock(block, contentW)
                }
                laids += cursor to laid
                cursor = 10f
            }
        } else {
            // Regular page: a header band with a rule, then the title 14 below it.
            laids += 0f to header(page, contentW)
            laids += 14f to textBlock(page.title, paint(18f, bold, INK), contentW, 1.25f)
            var prevKind: Class<out PdfBlock>? = null
            page.blocks.forEachIndexed { i, block ->
                val gap = when {
                    block is PdfBlock.Meta -> 12f
                    block is PdfBlock.Note -> 8f
                    block is PdfBlock.OpinionBox -> 10f
                    i == 0 -> 12f
                    prevKind == PdfBlock.Table::class.java -> 8f
                    else -> 0f
                }
                laids += gap to layoutBlock(block, contentW)
                // The runtime class is compared with Table's class on the next block.
                prevKind = block::class.java
            }
        }

        // 페이지 번호
        val pageNo = textBlock(
            "${index + 1} / $total", paint(9f, regular, PAGE_NO), contentW, 1.3f, Layout.Alignment.ALIGN_CENTER,
        )
        // The page number is part of the flow, so it follows the content and shrinks with it
        // instead of being pinned to the bottom.
        laids += 10f to pageNo

        // 전체 높이 산출 → 단일 페이지 넘침 방지를 위해 필요 시 축소
        val raw = laids.sumOf { (space, laid) -> (space + laid.height).toDouble() }.toFloat()
        // fit only shrinks and never enlarges. For example, raw 640 against 512 gives 0.8, and
        // everything, widths included, is drawn at 80%.
        val fit = min(1f, contentH / raw)

        canvas.save()
        canvas.translate(x0, y0)
        val offX = 0f
        // Cover pages are centered vertically. With raw 300 the offset is (512 − 300)/2 = 106.
        // Whenever fit < 1, raw × fit equals contentH, so the offset is 0.
        val offY = if (page.splitHeader) max(0f, (contentH - raw * fit) / 2f) else 0f
        canvas.translate(offX, offY)
        // Scaling after the translations shrinks around the content's top-left corner, so shrunken
        // content stays left-aligned.
        canvas.scale(fit, fit)
        var y = 0f
        laids.forEach { (space, laid) ->
            y += space
            laid.draw(canvas, 0f, y)
            y += laid.height
        }
        // restore removes this page's translate and scale, leaving the caller's preview or A4
        // scale intact.
        canvas.restore()
    }

    /**
     * A when used as an expression must be exhaustive, so any new PdfBlock kind needs its own
     * branch here.
     */
    private fun layoutBlock(block: PdfBlock, width: Float): Laid = when (block) {
        is PdfBlock.Meta -> textBlock(block.text, paint(10f, regular, META), width, 1.35f)
        is PdfBlock.Note -> textBlock(block.text, paint(9f, regular, INK), width, 1.5f)
        is PdfBlock.OpinionBox -> {
            // The text is inset 12 on each side, so its width is width − 24 and the box is 24
            // taller than the text.
            val body = textBlock(block.text, paint(10f, regular, INK), width - 24f, 1.55f)
            val height = body.height + 24f
            Laid(height) { c, x, y ->
                c.drawRect(x, y, x + width, y + height, fill(BOX))
                body.draw(c, x + 12f, y + 12f)
            }
        }
        is PdfBlock.Table -> table(block, width)
        is PdfBlock.SessionCurve -> curve(block.session, width)
        is PdfBlock.SagGraph -> sagGraph(block.result, width)
    }

    // ── 페인트 / 표지 마크 / 머리말 ──────────────────────────────────────
    private fun fill(color: Int): Paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        this.color = color
    }

    /**
     * Round caps and joins smooth the ends and corners of chart polylines and the cover ring.
     */
    private fun stroke(color: Int, width: Float): Paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        this.color = color; style = Paint.Style.STROKE; strokeWidth = width
        strokeCap = Paint.Cap.ROUND; strokeJoin = Paint.Join.ROUND
    }

    private fun coverMark(): Laid {
        // Radius 21.5 plus half of the 3 px stroke gives 23, which is exactly d/2, so the ring
        // fits inside the 46-tall block.
        val d = 46f
        return Laid(d) { c, x, y ->
            val cx = x + (PAGE_W - PAD * 2) / 2f
            val cy = y + d / 2f
            c.drawCircle(cx, cy, 21.5f, stroke(INK, 3f))
            val p = paint(20f, medium, INK).apply { textAlign = Paint.Align.CENTER }
            // ascent is negative, so this puts the middle of the ascent-descent box on cy. For
            // example, ascent −18 and descent 5 give a baseline at cy + 6.5.
            val baseline = cy - (p.descent() + p.ascent()) / 2f
            c.drawText("J", cx, baseline, p)
        }
    }

    private fun header(page: PdfPage, width: Float): Laid {
        val left = paint(9f, bold, INK)
        val right = paint(9f, regular, INK)
        val lineHeight = left.fontMetrics.let { it.descent - it.ascent }
        // One text line, then an 8 px gap, then a 2 px rule.
        val height = 8f + lineHeight + 2f
        return Laid(height) { c, x, y ->
            val baseline = y - left.fontMetrics.ascent
            c.drawText(page.footer, x, baseline, left)
            // The project label is right-aligned by subtracting its measured width from the right
            // edge.
            c.drawText(page.projectLabel, x + width - right.measureText(page.projectLabel), baseline, right)
            c.drawRect(x, y + 8f + lineHeight, x + width, y + 8f + lineHeight + 2f, fill(HEADER_LINE))
        }
    }

    // ── 표 (좌표 없는 레이아웃 + draw) ─────────────────────────────────────
    private fun table(block: PdfBlock.Table, width: Float): Laid {
        val body = paint(9f, regular, INK)
        val head = paint(9f, bold, TH)
        val pad = 4f
        val rows = block.rows

        // With no rows, the headers share equal columns and a placeholder line spans the full
        // width below them.
        if (rows.isEmpty()) {
            // Clamped to 1 so the division stays finite when there are no headers.
            val columns = max(block.headers.size, 1)
            val column = width / columns
            val headerLayouts = block.headers.map { text(it, head, column - pad * 2) }
            // Each header row is its tallest cell plus 12, giving 6 of padding above and 6 below.
            val headerHeight = (headerLayouts.maxOfOrNull { it.height } ?: 0) + 12f
            val emptyLayout = text(block.placeholder, body, width - pad * 2)
            val emptyHeight = emptyLayout.height + 12f
            // Without headers, only the placeholder row is drawn.
            val height = if (headerLayouts.isEmpty()) emptyHeight else headerHeight + emptyHeight
            return Laid(height) { c, x, y ->
                var cursor = y
                if (headerLayouts.isNotEmpty()) {
                    c.drawRect(x, cursor, x + width, cursor + headerHeight, fill(TH_BG))
                    headerLayouts.forEachIndexed { i, l -> drawAt(c, l, x + column * i + pad, cursor + 6f) }
                    c.drawRect(x, cursor + headerHeight - 1f, x + width, cursor + headerHeight, fill(LINE))
                    cursor += headerHeight
                }
                drawAt(c, emptyLayout, x + pad, cursor + 6f)
                cursor += emptyHeight
                c.drawRect(x, cursor - 1f, x + width, cursor, fill(LINE))
            }
        }

        // 컬럼 비율: 셀 텍스트 폭을 기준으로 한 번에 측정한다
        val columns = max(block.headers.size, rows.maxOfOrNull { it.size } ?: 1)
        // Every column starts with a floor ratio of 24.
        val ratios = FloatArray(columns) { 24f }
        (listOf(block.headers) + rows).forEachIndexed { ri, row ->
            row.forEachIndexed { ci, cell ->
                val p = if (ri == 0 && block.headers.isNotEmpty()) head else body
                // A column's ratio is its widest cell text, capped at 160, plus 8 of padding. For
                // example, cells measuring 30 and 200 give max(24, 38, 168) = 168.
                ratios[ci] = max(ratios[ci], min(160f, p.measureText(cell)) + pad * 2)
            }
        }
        val total = ratios.sum()
        // Ratios are scaled so the widths add up to exactly the table width. Ratios 168, 56 and 56
        // across 347.96 give about 208.8, 69.6 and 69.6.
        val widths = List(columns) { ratios[it] / total * width }

        // cellLayouts fills missing cells with empty text, so every row has `columns` layouts
        // indexed like widths.
        val headerLayouts = if (block.headers.isNotEmpty()) cellLayouts(columns, widths, pad, block.headers, head) else null
        val rowLayouts = rows.map { cellLayouts(columns, widths, pad, it, body) }

        val headerHeight = headerLayouts?.let { (it.maxOf { l -> l.height } + 12f) } ?: 0f
        // Each row is its tallest wrapped cell plus 12.
        val rowHeights = rowLayouts.map { (it.maxOf { l -> l.height } + 12f) }
        val height = headerHeight + rowHeights.sum()

        return Laid(height) { c, x, y ->
            var cursor = y
            if (headerLayouts != null) {
                c.drawRect(x, y, x + width, y + headerHeight, fill(TH_BG))
                var cx = x
                headerLayouts.forEachIndexed { i, l ->
                    drawAt(c, l, cx + pad, y + 6f)
                    // Cell x positions advance by each column's width, so the cells line up with
                    // the widths computed above.
                    cx += widths[i]
                }
                c.drawRect(x, y + headerHeight - 1f, x + width, y + headerHeight, fill(LINE))
                cursor += headerHeight
            }
            rowLayouts.forEachIndexed { ri, cells ->
                var cx = x
                cells.forEachIndexed { ci, l ->
                    drawAt(c, l, cx + pad, cursor + 6f)
                    cx += widths[ci]
                }
                cursor += rowHeights[ri]
                // The 1 px rule covers the bottom pixel of each row.
                c.drawRect(x, cursor - 1f, x + width, cursor, fill(LINE))
            }
        }
    }

    private fun cellLayouts(columns: Int, widths: List<Float>, pad: Float, texts: List<String>, paint: TextPaint): List<StaticLayout> =
        (0 until columns).map { ci ->
            val value = if (ci in texts.indices) texts[ci] else ""
            text(value, paint, widths[ci] - pad * 2)
        }

    /**
     * Shifts the canvas so the layout's top-left lands on (x, y), then restores it.
     */
    private fun drawAt(c: Canvas, layout: StaticLayout, x: Float, y: Float) {
        c.withTranslation(x, y) { layout.draw(this) }
    }

    // ── 세션 곡선 ────────────────────────────────────────────────────────
    private fun curve(session: Session, width: Float): Laid {
        // Fixed 460×250 design box scaled to the given width. At 347.96 the scale is about 0.756,
        // giving a height of about 189.
        val w = 460f
        val h = 250f
        val scale = width / w
        return Laid(h * scale) { c, x, y ->
            c.save()
            c.translate(x, y)
            c.scale(scale, scale)

            c.drawRect(0f, 0f, w, h, fill(CURVE_BG))
            val left = 48f
            val right = 444f
            val top = 20f
            val bottom = 214f
            // Samples are gathered phase by phase in Phase.entries order, with non-finite points
            // dropped. Each phase is cut to its displayEndSteps count, counted after that
            // filtering.
            val rawSamples = Phase.entries.flatMap { phase ->
                val points = session.records.filter { it.phase == phase && it.pressure.isFinite() && it.displacement.isFinite() }
                val limit = session.displayEndSteps[phase]
                if (limit != null) points.take(limit) else points
            }
            // The X axis runs from 0 to at least 1 bar, and the Y range always includes 0 and
            // spans at least 0.1. With no samples, the chart shows 0–1 bar by 0–0.1 mm.
            val displayMax = max(1.0, rawSamples.maxOfOrNull { it.pressure } ?: 1.0)
            val minDisp = min(0.0, rawSamples.minOfOrNull { it.displacement } ?: 0.0)
            val maxDisp = max(minDisp + 0.1, rawSamples.maxOfOrNull { it.displacement } ?: 0.0)

            val frame = stroke(FRAME, 1f)
            val axisText = paint(9f, regular, AXIS_TEXT).apply { textAlign = Paint.Align.RIGHT }
            // Five grid lines at quarter steps. The Y labels use 2 decimals. The X labels sit at
            // quarters of displayMax, so 300 gives 0, 75, 150, 225 and 300.
            repeat(5) { i ->
                val py = bottom - i * (bottom - top) / 4f
                c.drawLine(left, py, right, py, frame)
                val value = minDisp + (maxDisp - minDisp) * i / 4.0
                c.drawText(Fmt.fixed(value, 2), left - 5f, py + 4f, axisText)
                // X axis tick
                axisText.textAlign = Paint.Align.CENTER
                val px = left + (right - left) * i / 4f
                c.drawText(Fmt.fixed(displayMax * i / 4.0, 0), px, bottom + 16f, axisText)
                axisText.textAlign = Paint.Align.RIGHT
            }
            // Frame lines
            val framePath = Path().apply { moveTo(left, top); lineTo(left, bottom); lineTo(right, bottom) }
            c.drawPath(framePath, frame)
            axisText.textAlign = Paint.Align.LEFT
            c.drawText("mm", 4f, top - 8f, axisText)
            c.drawText("bar", right - 51f, h - 4f, axisText)

            Phase.entries.forEach { phase ->
                val samples = rawSamples.filter { it.phase == phase }
                // Each phase is thinned to about 200 points or fewer. For example, 950 samples
                // give a step of 5, leaving 190 points.
                val step = max(1, kotlin.math.ceil(samples.size / 200.0).toInt())
                val path = Path()
                samples.filterIndexed { index, _ -> index % step == 0 }.forEachIndexed { i, sample ->
                    val sx = (left + sample.pressure / displayMax * (right - left)).toFloat()
                    // Y is inverted so minDisp sits on the bottom line and maxDisp on the top
                    // line.
                    val sy = (bottom - ((sample.displacement - minDisp) / (maxDisp - minDisp)) * (bottom - top)).toFloat()
                    // A phase with no samples leaves an empty path, so nothing is drawn for it.
                    if (i == 0) path.moveTo(sx, sy) else path.lineTo(sx, sy)
                }
                // LIFTING gets one colour, and every other phase gets the other.
                val color = if (phase == Phase.LIFTING) PDF_LIFT else PDF_LOWER
                c.drawPath(path, stroke(color, 2f))
            }
            c.restore()
        }
    }

    // ── Sag 그래프 (shaft.Sag 결과 사용) ─────────────────────────────────
    private fun sagGraph(result: Sag.Result, width: Float): Laid {
        // Fixed 800×300 design box, scaled to the width like the session chart.
        val w = 800f
        val h = 300f
        val scale = width / w
        return Laid(h * scale) { c, x, y ->
            c.save()
            c.translate(x, y)
            c.scale(scale, scale)

            c.drawRect(0f, 0f, w, h, fill(CURVE_BG))
            val left = 64f
            val right = 760f
            val top = 30f
            val bottom = 254f
            val axisMax = result.axisMax
            val axisMin = result.axisMin
            // Bearing index 0–6 is spaced (760 − 64)/6 = 116 apart, so index 6 lands on the right
            // edge.
            fun sx(index: Int) = left + index * (right - left) / 6f
            // axisMax maps to the top line and axisMin to the bottom.
            fun sy(value: Double) = (top + (axisMax - value) / (axisMax - axisMin) * (bottom - top)).toFloat()

            val gridPaint = stroke(GRID, 1f)
            val labelPaint = paint(16f, regular, AXIS_TEXT).apply { textAlign = Paint.Align.RIGHT }
            // Grid lines and labels are drawn only at the values zoomAxisValues returns, with
            // labels trimmed to 3 decimals.
            zoomAxisValues(axisMin, axisMax, 5).forEach { value ->
                val py = sy(value)
                c.drawLine(left, py, right, py, gridPaint)
                c.drawText(Fmt.trim(value, 3), left - 8f, py + 5f, labelPaint)
            }
            // Seven vertical lines, labelled 1–7 for bearing indices 0–6.
            repeat(7) { i ->
                val px = sx(i)
                c.drawLine(px, top, px, bottom, gridPaint)
                labelPaint.textAlign = Paint.Align.CENTER
                c.drawText("${i + 1}", px, bottom + 20f, labelPaint)
                labelPaint.textAlign = Paint.Align.RIGHT
            }
            // Axis
            val framePath = Path().apply { moveTo(left, top); lineTo(left, bottom); lineTo(right, bottom) }
            c.drawPath(framePath, stroke(AXIS, 1f))
            labelPaint.textAlign = Paint.Align.CENTER
            c.drawText("Main Bearing No.", (left + right) / 2f, bottom + 42f, labelPaint)
            labelPaint.textAlign = Paint.Align.LEFT
            c.drawText("mm", left - 46f, top - 12f, labelPaint)

            // A non-finite value breaks the line. The next finite value starts a new subpath
            // instead of bridging the gap.
            fun polyline(values: List<Double>, paint: Paint) {
                val path = Path()
                var started = false
                values.forEachIndexed { i, v ->
                    if (!v.isFinite()) { started = false; return@forEachIndexed }
                    if (started) path.lineTo(sx(i), sy(v)) else { path.moveTo(sx(i), sy(v)); started = true }
                }
                c.drawPath(path, paint)
            }

            // Max curve
            val maxPaint = stroke(SAG_LIMIT, 2f).apply { pathEffect = DashPathEffect(floatArrayOf(6f, 5f), 0f) }
            polyline(result.maximumCurve, maxPaint)
            // Nominal (dotted)
            val nomPaint = stroke(SAG_NOMINAL, 2f).apply { pathEffect = DashPathEffect(floatArrayOf(2f, 4f), 0f) }
            polyline(result.nominalCurve, nomPaint)
            // Min curve
            val minPaint = stroke(SAG_LIMIT, 2f).apply { pathEffect = DashPathEffect(floatArrayOf(6f, 5f), 0f) }
            polyline(result.minimumCurve, minPaint)
            // Exhaust/Man curve
            polyline(result.exhaustCurve, stroke(SAG_EXHAUST, 3f))
            polyline(result.manCurve, stroke(SAG_MAN, 3f))
            // Dots
            listOf(result.exhaustCurve to SAG_EXHAUST, result.manCurve to SAG_MAN).forEach { (data, color) ->
                data.forEachIndexed { i, v ->
                    if (!v.isFinite()) return@forEachIndexed
                    // The dots skip non-finite values just as polyline does, so no dot floats over
                    // a gap.
                    c.drawCircle(sx(i), sy(v), 4f, fill(color))
                    // Each dot gets a white ring over its fill.
                    c.drawCircle(sx(i), sy(v), 4f, stroke(Color.WHITE, 2f))
                }
            }
            // Restores the canvas so the caller's translation and page scale apply to the next
            // block.
            c.restore()
        }
    }

    // ── 크기 / 색상 상수 ─────────────────────────────────────────────────
    companion object {
        const val PAGE_W = 395.9596f
        const val PAGE_H = 560f           // 512 + padding 24*2
        /**
         * A4 in PostScript points, used both for the PDF page size and to scale the content
         * pixels.
         */
        private const val A4_W = 595
        private const val A4_H = 842
        /**
         * Margin in content pixels; drawPage subtracts it on every side.
         */
        private const val PAD = 24f

        private val INK = Color.parseColor("#1C252C")
        private val META = Color.parseColor("#5F6A73")
        private val TH = Color.parseColor("#5F6A73")
        private val TH_BG = Color.parseColor("#E4E4E4")
        private val LINE = Color.parseColor("#D5DADE")
        private val HEADER_LINE = Color.parseColor("#26333D")
        private val PAGE_NO = Color.parseColor("#6A747C")
        private val BOX = Color.parseColor("#EEF1F3")
        private val CURVE_BG = Color.parseColor("#F7F8F9")
        private val FRAME = Color.parseColor("#AEB6BD")
        private val AXIS_TEXT = Color.parseColor("#66717A")
        private val PDF_LIFT = Color.parseColor("#B75E3F")
        private val PDF_LOWER = Color.parseColor("#BC8B36")
        private val GRID = Color.parseColor("#F0F0F0")
        private val AXIS = Color.parseColor("#C6C6C6")
        private val SAG_LIMIT = Color.parseColor("#C6C6C6")
        private val SAG_NOMINAL = Color.parseColor("#555555")
        private val SAG_EXHAUST = Color.parseColor("#0A72F2")
        private val SAG_MAN = Color.parseColor("#8A4FD6")
    }

    /**
     * Fonts are loaded once when the renderer is constructed. If a font resource yields null, the
     * platform default is used, bold for the bold face.
     */
    private val regular = ResourcesCompat.getFont(context, R.font.spoqa_han_sans_neo_regular) ?: Typeface.DEFAULT
    private val medium = ResourcesCompat.getFont(context, R.font.spoqa_han_sans_neo_medium) ?: Typeface.DEFAULT
    private val bold = ResourcesCompat.getFont(context, R.font.spoqa_han_sans_neo_bold) ?: Typeface.DEFAULT_BOLD
}
