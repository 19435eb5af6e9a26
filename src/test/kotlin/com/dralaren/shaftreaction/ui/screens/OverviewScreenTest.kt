/*
 * Measures and saves one session on MainActivity's ViewModel, then checks the work-home screen,
 * opening that session in the data screen and starting a new test. FreshViewModelFactory runs as
 * the outer rule, and GaugeStandIn is installed in the constructor, so the activity's ViewModel is
 * fresh and takes this application's repository. Each UI click is followed by running GaugeStandIn
 * for 100 ms and waiting for idle.
 */
package com.dralaren.shaftreaction.ui.screens

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.dralaren.shaftreaction.MainActivity
import com.dralaren.shaftreaction.stubs.GaugeStandIn
import com.dralaren.shaftreaction.ui.app.Screen
import com.dralaren.shaftreaction.ui.app.ShaftViewModel
import com.dralaren.shaftreaction.ui.app.enterOneBearingOnStandIns
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp-land")
class OverviewScreenTest {
    val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(FreshViewModelFactory).around(compose)

    // before the app starts, so its ViewModel takes this application's repository
    init { GaugeStandIn.install(ApplicationProvider.getApplicationContext()) }

    private fun settle(millis: Long = 0) {
        GaugeStandIn.run(millis)
        compose.waitForIdle()
    }

    private fun click(text: String) {
        compose.onNode(hasText(text) and hasClickAction()).performClick()
        settle(100)
    }

    /** One bearing measured on the stand-in gauges and saved, as the setup, bearing and measure screens do it. */
    private fun savedSession(vm: ShaftViewModel) {
        // The session is made through ViewModel calls rather than the screen: a lifting run over
        // two pressures, each given 300 ms of GaugeStandIn time, then saved with no lowering run.
        vm.enterOneBearingOnStandIns(::settle)
        vm.toggleLifting()
        for (bar in listOf(50.0, 150.0)) {
            GaugeStandIn.setPressureBar(bar)
            settle(300)
        }
        vm.toggleLifting()
        vm.saveAnalysis()
    }

    @Test
    fun overviewShowsKpisOpensASessionAndStartsANewTest() {
        val vm = ViewModelProvider(compose.activity)[ShaftViewModel::class.java]
        savedSession(vm)
        // single() fails unless exactly one session was saved.
        val session = vm.sessions.single()

        click("작업 홈")
        assertEquals(Screen.OVERVIEW, vm.screen)
        // The expected texts are taken from the ViewModel, so the test checks that the screen
        // shows them, not what their values are.
        val summary = vm.testSummary()
        compose.onNodeWithText(vm.activeTest.project).assertExists()
        compose.onNodeWithText("${summary.completed} / ${summary.rows.size}").assertExists()
        compose.onNodeWithText(vm.homePressureState().text).assertExists()
        compose.onNodeWithText(vm.homeGaugeState().text).assertExists()
        compose.onNodeWithText("(1건)").assertExists()

        // A row opens its session in the data screen.
        click("열기")
        assertEquals(Screen.DATA, vm.screen)
        assertEquals(session.id, vm.selectedDataSessionId)

        // "새 시험 시작" asks first; confirming starts a fresh test on the setup screen.
        click("작업 홈")
        // Read before confirming, since starting a new test replaces activeTest.
        val oldId = vm.activeTest.id
        click("새 시험 시작")
        assertTrue(vm.newTestDialog)
        click("확인")
        assertEquals(Screen.SETUP, vm.screen)
        assertNotEquals(oldId, vm.activeTest.id)
        assertTrue(vm.sessions.isEmpty())
    }
}
