package com.dralaren.shaftreaction

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.navigation3.runtime.NavKey
import kotlinx.serialization.Serializable

import com.dralaren.shaftreaction.theme.MainEngineShaftReactionTheme

/** The app's start key on the navigation back stack. */
@Serializable
data object Main : NavKey

/** The instrument monitor (ui/main), opened from the app bar. */
@Serializable
data object Monitor : NavKey

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { MainEngineShaftReactionTheme { MainNavigation() } }
    }
}
