/*
 * Chooses whether history shows the selected entries or all of them.
 */
package com.dralaren.shaftreaction.ui.app

enum class HistoryView { SELECTED, ALL }
