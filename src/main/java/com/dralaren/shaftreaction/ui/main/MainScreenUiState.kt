/*
 * Three screen states: still loading, failed with a throwable, or loaded with a list of strings.
 */
package com.dralaren.shaftreaction.ui.main

sealed interface MainScreenUiState {
    object Loading : MainScreenUiState

    data class Error(val throwable: Throwable) : MainScreenUiState

    data class Success(val data: List<String>) : MainScreenUiState
}
