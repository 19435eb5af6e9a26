/*
 * Bundles a generated PDF's title, subtitle, file name and pages.
 */
package com.dralaren.shaftreaction.ui.pdf

/** 생성될 PDF 문서 전체. */
data class PdfDoc(
    val title: String,
    val subtitle: String,
    val pages: List<PdfPage>,
    val fileName: String,
) {
    /**
     * Subtitle "A" with 3 pages yields "A · 전체 3페이지".
     */
    val scope: String get() = "$subtitle · 전체 ${pages.size}페이지"
}
