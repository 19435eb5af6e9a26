package com.dralaren.shaftreaction.ui.pdf

import com.dralaren.shaftreaction.shaft.Sag
import com.dralaren.shaftreaction.shaft.Session

/**
 * 블록 =================================================================== */
sealed interface PdfBlock {
    data class Meta(val text: String) : PdfBlock
    /**
     * Each row is a list of cell strings. labeled is false unless set.
     */
    data class Table(
        val headers: List<String>,
        val rows: List<List<String>>,
        val placeholder: String,
        val labeled: Boolean = false,
    ) : PdfBlock
    /** Sag 계산 결과 그래프. */
    data class SagGraph(val result: Sag.Result) : PdfBlock
    /** 세션 곡선 그래프. */
    data class SessionCurve(val session: Session) : PdfBlock
    /**
     * Since PdfBlock is sealed, a when over it must handle Note and OpinionBox separately.
     */
    data class Note(val text: String) : PdfBlock
    data class OpinionBox(val text: String) : PdfBlock
}
