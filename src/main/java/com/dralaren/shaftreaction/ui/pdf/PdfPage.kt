package com.dralaren.shaftreaction.ui.pdf

/**
 * PDF 한 페이지를 나타낸다.
 */
data class PdfPage(
    val label: String,
    val title: String,
    val brand: String,
    val testId: String,
    val cover: Boolean,
    val blocks: List<PdfBlock>,
)
