/*
 * Shows a full-screen preview of a PDF document: a header with title, scope, save and close
 * actions, a scrollable page list beside a page canvas, and a footer with status text and
 * previous/next buttons. The selected page index lives in viewModel.pdfPage. List clicks and the
 * navigation buttons write it, and every part reads it back through one clamped value. The canvas
 * takes its size from the available height, then renders the selected page to a bitmap off the
 * main thread and shows it once it is ready.
 */
package com.dralaren.shaftreaction.ui.screens

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.dralaren.shaftreaction.theme.HoeColors
import com.dralaren.shaftreaction.theme.HoePalette
import com.dralaren.shaftreaction.theme.HoeShapes
import com.dralaren.shaftreaction.theme.HoeType
import com.dralaren.shaftreaction.ui.app.ShaftViewModel
import com.dralaren.shaftreaction.ui.components.ButtonKind
import com.dralaren.shaftreaction.ui.components.HoeButton
import com.dralaren.shaftreaction.ui.components.plainClick
import com.dralaren.shaftreaction.ui.pdf.PdfDoc
import com.dralaren.shaftreaction.ui.pdf.PdfRenderer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * PDF 미리보기 — 선택한 페이지를 PdfRenderer로 비트맵 렌더해 표시.
 */
@Composable
fun PdfPreviewOverlay(viewModel: ShaftViewModel, doc: PdfDoc) {
    // Every use of the page index goes through this clamp, so a stored index outside the document
    // is never used; with 5 pages, a stored 7 shows index 4 and -1 shows index 0.
    val p = viewModel.pdfPage.coerceIn(0, doc.pages.lastIndex)

    // 화면 전체를 overlay 배경으로 덮어 뒤 콘텐츠 비침 차단.
    Column(
        Modifier.fillMaxSize().background(HoeColors.bgPage).plainClick {}.padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // 헤더: 제목 + 서브문구, PDF 저장 / 미리보기 닫기 버튼
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) gives the title column whatever width the two fixed buttons leave.
            Column(Modifier.weight(1f)) {
                Text(doc.title, style = HoeType.h1, color = HoeColors.textHeading)
                Text(doc.scope, style = HoeType.b2, color = HoeColors.textTertiary,
                    modifier = Modifier.padding(top = 4.dp))
            }
            // Saving and closing go to the view model; this composable keeps no state of its own
            // for them.
            HoeButton("PDF로 저장", viewModel::savePdf, kind = ButtonKind.FILL, height = 48.dp,
                textStyle = HoeType.btn2)
            HoeButton("미리보기 닫기", viewModel::closePdf, height = 48.dp, horizontalPadding = 20.dp)
        }

        // 본문: 페이지 목록 + 페이지 캔버스
        Row(Modifier.weight(1f).fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.Top) {
            // 페이지 목록
            Column(
                Modifier.width(190.dp).fillMaxHeight().verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // A click stores the row index in pdfPage; the next recomposition re-reads it as p
                // and moves the highlight, canvas and footer together.
                doc.pages.forEachIndexed { i, page ->
                    val sel = i == p
                    Box(
                        Modifier.fillMaxWidth().heightIn(min = 48.dp).clip(HoeShapes.base)
                            .background(if (sel) HoeColors.selected else HoePalette.Gray0)
                            .border(1.dp, if (sel) HoeColors.brand else HoeColors.borderDefault, HoeShapes.base)
                            .plainClick { viewModel.pdfPage = i }
                            .padding(horizontal = 12.dp, vertical = 8.dp),
                        contentAlignment = Alignment.CenterStart,
                    ) {
                        // The label is 1-based while pdfPage stays 0-based, so index 0 reads "1 ·
                        // section".
                        Text("${i + 1} · ${page.section}",
                            style = HoeType.b1.copy(fontWeight = if (sel) FontWeight.Bold else FontWeight.Medium),
                            color = if (sel) HoeColors.textHeading else HoeColors.textSecondary)
                    }
                }
            }
            // 캔버스 — A4 비율(210x297) 유지, 가용 높이 안에서 최대 560dp.
            BoxWithConstraints(Modifier.weight(1f).fillMaxHeight(), contentAlignment = Alignment.Center) {
                val maxH = maxHeight
                // The height is the smaller of the available height and 560dp, and the aspect
                // ratio below sets the width from it.
                val pageH = minOf(maxH, 560.dp)
                val ctx = LocalContext.current
                val density = LocalDensity.current
                // Pixel width of the displayed page, e.g. 560dp at density 2: 560 × 210 / 297 ≈
                // 395.96dp ≈ 791.9px, rounded to 792px, then rendered at 1584px.
                val pxW = with(density) { (pageH * 210f / 297f).roundToPx() }
                // Keyed on doc and p, so a page change resets this to null and the canvas goes
                // blank rather than showing the old page. A size-only change keeps the old bitmap
                // until the new render lands.
                val bmpState = remember(doc, p) { mutableStateOf<Bitmap?>(null) }
                // 선명도를 위해 표시 폭의 2배 해상도로 백그라운드 렌더.
                LaunchedEffect(doc, p, pxW) {
                    // The effect restarts when doc, p or pxW changes. withContext then throws on
                    // cancellation, so a render for a page no longer shown is never assigned.
                    bmpState.value = withContext(Dispatchers.Default) {
                        PdfRenderer(ctx).render(doc, p, pxW * 2)
                    }
                }
                // The box height and the A4 ratio give the same width as pxW, so the 2× bitmap is
                // drawn scaled down into it.
                Box(
                    Modifier.height(pageH).aspectRatio(210f / 297f)
                        .shadow(8.dp).background(HoePalette.Gray0).border(1.dp, HoeColors.borderInput),
                    contentAlignment = Alignment.TopStart,
                ) {
                    // While the bitmap is null, only the white framed page is shown.
                    bmpState.value?.let {
                        Image(it.asImageBitmap(), "${p + 1}페이지", modifier = Modifier.fillMaxSize())
                    }
                }
            }
        }
        // 페이지 네비
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically) {
            // A non-null pdfStatusOverride replaces the default page-count text.
            Text(viewModel.pdfStatusOverride ?: "${doc.pages.size}페이지 미리보기 · ${p + 1}페이지 표시",
                style = HoeType.b2, color = HoeColors.textSecondary, modifier = Modifier.weight(1f))
            // Both buttons step from the clamped p, and their enabled bounds keep the stored index
            // in range.
            HoeButton("이전 페이지", { viewModel.pdfPage = p - 1 }, height = 48.dp, enabled = p > 0,
                horizontalPadding = 20.dp)
            HoeButton("다음 페이지", { viewModel.pdfPage = p + 1 }, height = 48.dp,
                enabled = p < doc.pages.lastIndex, horizontalPadding = 20.dp)
        }
    }
}
