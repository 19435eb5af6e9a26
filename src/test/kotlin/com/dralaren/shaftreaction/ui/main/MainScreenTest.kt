/*
 * Drives MainScreen, the instrument monitor, in a landscape Compose test. Before each test,
 * GaugeStandIn is installed and the scan button is pressed. The helpers scroll the screen's single
 * scrollable container to a node before touching it. They advance the gauges with GaugeStandIn.run
 * followed by a Compose idle wait, so values the gauges report reach the UI. The tests cover
 * listing and connecting, copying the UART log, disconnecting all, and a search with no match.
 */
package com.dralaren.shaftreaction.ui.main

import android.app.Application
import android.content.ClipboardManager
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import com.dralaren.shaftreaction.bluetooth.ConnectionState
import com.dralaren.shaftreaction.bluetooth.InstrumentMonitoring
import com.dralaren.shaftreaction.stubs.GaugeStandIn
import com.dralaren.shaftreaction.stubs.GaugeStandIn.LC20_ADDRESS
import com.dralaren.shaftreaction.stubs.GaugeStandIn.SYLVAC_NAME
import com.dralaren.shaftreaction.theme.MainEngineShaftReactionTheme
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp-land")
class MainScreenTest {
    @get:Rule
    val compose = createComposeRule()
    private val app: Application = RuntimeEnvironment.getApplication()

    @Before
    fun showMonitorAndScan() {
        GaugeStandIn.install(app)
        compose.setContent { MainEngineShaftReactionTheme { MainScreen() } }
        click(hasText("장비 검색"))
    }

    private fun settle(millis: Long = 0) {
        GaugeStandIn.run(millis)
        // Gauge time moves first, then the UI recomposes with whatever the gauges produced.
        compose.waitForIdle()
    }

    private fun click(matcher: SemanticsMatcher) {
        // Scrolling first brings an off-screen node into view. performScrollToNode fails if
        // nothing matches.
        compose.onNode(hasScrollAction()).performScrollToNode(matcher)
        compose.onNode(matcher).performClick()
        settle(100)
    }

    private fun shows(text: String) {
        // Scrolling to the text doubles as the assertion, since it fails when no node contains the
        // text.
        compose.onNode(hasScrollAction()).performScrollToNode(hasText(text, substring = true))
    }

    /**
     * hasText matches the whole text by default, so only the button reading exactly 연결 next to the
     * given title is picked, not longer labels that contain it.
     */
    private fun connectButtonOf(title: String) = hasText("연결") and hasClickAction() and hasAnySibling(hasText(title))

    @Test
    fun listsBothGaugesConnectsOneAndShowsItsLiveValue() {
        shows("수신 BLE 주소 2개 · 장비 후보 2대")
        shows("Ralston LC20-GX2H")
        click(connectButtonOf(SYLVAC_NAME))
        // After one connect, the summary counts one managed device and one connected device.
        shows("연결 관리 1 / 23대 · 연결됨 1대")
        GaugeStandIn.setDisplacementMm(1.234)
        settle()
        // Displacement is shown with four decimals.
        shows("1.2340 mm")
    }

    @Test
    fun copiesTheUartDetailsAndDisconnectsAll() {
        click(connectButtonOf("Ralston LC20-GX2H"))
        click(hasText("수신 기록 복사"))
        // The copied log starts with the device title and address on their own line, and it
        // includes the FETCH3? command that was sent.
        val clip = app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString()
        assertTrue(clip, clip.startsWith("Ralston LC20-GX2H · $LC20_ADDRESS\n"))
        assertTrue(clip, clip.contains("TX FETCH3?"))
        click(hasText("모두 해제"))
        shows("연결 관리 0 / 23대 · 연결됨 0대")
        val states = InstrumentMonitoring.repository(app).state.value.devices.map { it.state }.toSet()
        // After disconnecting all, every device in the repository is DISCONNECTED, not only the
        // one that was connected.
        assertEquals(setOf(ConnectionState.DISCONNECTED), states)
    }

    @Test
    fun searchWithNoMatchShowsNoCard() {
        // The search field is the only text input on the screen.
        compose.onNode(hasSetTextAction()).performTextInput("zz-no-gauge")
        compose.waitForIdle()
        shows("이름, 주소, 상태와 일치하는 장비가 없습니다.")
        compose.onNode(hasText(SYLVAC_NAME)).assertDoesNotExist()
        compose.onNode(hasText("Ralston LC20-GX2H")).assertDoesNotExist()
    }
}
