/*
 * Runs a two-screen Navigation 3 flow. The back stack starts at Main, which shows App, and App's
 * monitor callback pushes Monitor to show MainScreen; a back press pops the top entry.
 */
package com.dralaren.shaftreaction

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation3.runtime.entryProvider
import androidx.navigation3.runtime.rememberNavBackStack
import androidx.navigation3.ui.NavDisplay

import com.dralaren.shaftreaction.ui.app.App
import com.dralaren.shaftreaction.ui.main.MainScreen

@Composable
fun MainNavigation() {
    val backStack = rememberNavBackStack(Main)
    val onBack = remember(backStack) {
        {
            // removeLastOrNull does nothing on an empty stack, and the trailing Unit makes the
            // lambda return Unit rather than the removed key.
            backStack.removeLastOrNull()
            Unit
        }
    }

    NavDisplay(
        backStack = backStack,
        onBack = onBack,
        entryProvider = entryProvider {
            entry<Main> {
                App(onOpenMonitor = { backStack.add(Monitor) })
            }
            entry<Monitor> { MainScreen() }
        },
    )
}
