/*
 * Bundles summary rows with completed and failed counts and an overall text.
 */
package com.dralaren.shaftreaction.shaft

data class TestSummary(
    val rows: List<SummaryRow>,
    val completed: Int,
    val failed: Int,
    val overall: String,
)
