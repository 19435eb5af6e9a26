/*
 * Two constants, REASON and OPINION, with no fields or behavior of their own.
 */
package com.dralaren.shaftreaction.ui.app

enum class ReportField { REASON, OPINION }
