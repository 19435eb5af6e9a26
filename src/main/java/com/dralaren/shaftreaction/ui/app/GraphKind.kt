/*
 * Lists the two graph types the UI can show.
 */
package com.dralaren.shaftreaction.ui.app

enum class GraphKind { ANALYSIS, SAG }
