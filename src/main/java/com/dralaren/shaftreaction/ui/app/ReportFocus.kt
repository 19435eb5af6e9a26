/*
 * Pairs a ReportField with an Int serial; equality and hashing compare both values.
 */
package com.dralaren.shaftreaction.ui.app

data class ReportFocus(val field: ReportField, val serial: Int)
