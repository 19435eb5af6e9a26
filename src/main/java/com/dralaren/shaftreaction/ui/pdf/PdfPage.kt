package com.dralaren.shaftreaction.ui.pdf

/**
 * PDF 한 페이지를 나타낸다.
 */
data class PdfPage(
    val section: String,
    val title: String,
    val footer: String,
    val projectLabel: String,
    val splitHeader: Boolean,
    val blocks: List<PdfBlock>,
)
