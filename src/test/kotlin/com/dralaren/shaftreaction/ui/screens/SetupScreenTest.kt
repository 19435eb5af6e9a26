/*
 * Drives MainActivity's setup screen under Robolectric at a 1280×800 landscape size. It finds
 * nodes by their Korean labels and checks results on the activity's ShaftViewModel rather than on
 * what is drawn. Every UI step goes through click, enter or tapBearing, and each ends in settle,
 * so GaugeStandIn.run starts the services the app requested and idles the main looper before
 * Compose is waited on. The first test edits the project, test id, worker, ship type and bearing
 * list. The second cuts the list to one bearing, maps the two modules GaugeStandIn puts in range,
 * and finishes setup.
 */
package com.dralaren.shaftreaction.ui.screens

import androidx.compose.ui.test.doubleClick
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.dralaren.shaftreaction.MainActivity
import com.dralaren.shaftreaction.stubs.GaugeStandIn
import com.dralaren.shaftreaction.stubs.GaugeStandIn.LC20_ADDRESS
import com.dralaren.shaftreaction.stubs.GaugeStandIn.SYLVAC_ADDRESS
import com.dralaren.shaftreaction.ui.app.Screen
import com.dralaren.shaftreaction.ui.app.ShaftViewModel
import com.dralaren.shaftreaction.ui.app.ShipType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp-land")
class SetupScreenTest {
    val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(FreshViewModelFactory).around(compose)

    // before the app starts, so its ViewModel takes this application's repository
    init { GaugeStandIn.install(ApplicationProvider.getApplicationContext()) }
    /**
     * This is looked up on each access, so it is the same instance the screen uses; it needs the
     * rule's activity to be launched already.
     */
    private val vm get() = ViewModelProvider(compose.activity)[ShaftViewModel::class.java]

    /**
     * Services go first and then Compose: GaugeStandIn.run starts the requested services and idles
     * the main looper for millis, then waitForIdle lets recomposition catch up before any
     * assertion.
     */
    private fun settle(millis: Long = 0) {
        GaugeStandIn.run(millis)
        compose.waitForIdle()
    }

    /**
     * Requiring a click action skips plain text with the same label; onNode fails if zero or
     * several nodes match.
     */
    private fun click(text: String, substring: Boolean = false) {
        compose.onNode(hasText(text, substring) and hasClickAction()).performClick()
        settle(100)
    }

    /** Types into the field now showing [old] and presses Enter. */
    private fun enter(old: String, new: String) {
        // The old text must be shown by exactly one editable field. After the replacement that
        // field shows new, so the second lookup finds it by new.
        compose.onNode(hasSetTextAction() and hasText(old)).performTextReplacement(new)
        compose.onNode(hasSetTextAction() and hasText(new)).performImeAction()
        settle()
    }

    /**
     * The test clock is moved a full second after the tap, so anything the tap delays by up to
     * 1000 ms has run before settling.
     */
    private fun tapBearing(name: String) {
        compose.onNodeWithText(name).performClick()
        compose.mainClock.advanceTimeBy(1000)
        settle()
    }

    private fun positions() = vm.bearings.map { it.position }

    @Test
    fun conditionsTabEditsTestShipAndBearings() {
        click("장치 설정")
        assertEquals(Screen.SETUP, vm.screen)
        enter(vm.projectText, "H3000")
        assertEquals("H3000", vm.activeTest.project)
        // Changing the project also gives the test id the project as a prefix, which is checked
        // here before the id is overwritten.
        assertTrue(vm.activeTest.id.startsWith("H3000-"))
        enter(vm.testIdText, "T-01")
        assertEquals("T-01", vm.activeTest.id)
        enter(vm.workerText, "김철수")
        assertEquals("김철수", vm.activeTest.worker)

        // Custom ship type opens a text entry; its chevron goes back to the list.
        click(ShipType.LNGC.label)
        click(ShipType.CUSTOM.label)
        // The custom entry takes focus when it opens, so the typing goes to the focused node.
        compose.onNode(isFocused()).performTextInput("BULK")
        assertEquals("BULK", vm.customShipText)
        compose.onNodeWithContentDescription("목록 다시 열기").performClick()
        settle()
        assertFalse(vm.customShipVisible)
        click(ShipType.LNGC.label)
        click(ShipType.VLCC.label)
        // Picking VLCC replaces the bearing list with that type's template.
        assertEquals(ShipType.VLCC.template, positions())

        // The count field shows 5 here. Lowering it to 3 keeps the first three template positions,
        // so the destructuring below gets exactly three names.
        enter("5", "3")
        assertEquals(ShipType.VLCC.template!!.take(3), positions())

        // Double tap renames (Enter commits), the arrows move the selected bearing, 삭제 removes it.
        val (fwd, aft, fly) = positions()
        compose.onNodeWithText(fly).performTouchInput { doubleClick() }
        settle()
        // The double tap opens a focused rename field; Enter commits the new name.
        compose.onNode(isFocused()).run { performTextReplacement("FLYWHEEL"); performImeAction() }
        settle()
        assertEquals(listOf(fwd, aft, "FLYWHEEL"), positions())
        click("기관측 이동 →")
        // The double-tapped bearing stays selected, so the move swaps it with its neighbour aft.
        assertEquals(listOf(fwd, "FLYWHEEL", aft), positions())
        tapBearing(fwd)
        click("← 선미측 이동")
        // fwd was selected by tapBearing, so it moves one place toward the stern.
        assertEquals(listOf("FLYWHEEL", fwd, aft), positions())
        click("삭제")
        assertEquals(listOf("FLYWHEEL", aft), positions())
    }

    @Test
    fun devicesTabAssignsTheStandInGaugesAndCompletesSetup() {
        // This is set on the view model instead of typed, so bearings.single() below holds.
        vm.bearingCountText = "1"
        vm.applyBearingCount()
        click("장치 설정")
        click("장치 연결·게이지 지정", substring = true)
        // Both advertisements were queued by install, so after the scan each module list holds
        // exactly one entry.
        settle(100)
        val pressure = vm.devices.pressureModules.single()
        val gauge = vm.devices.displacementModules.single()
        assertEquals(LC20_ADDRESS, pressure.id)
        assertEquals(SYLVAC_ADDRESS, gauge.id)

        click("압력계 선택")
        click(pressure.label, substring = true)
        assertEquals(LC20_ADDRESS, vm.devices.mappedPressureId)
        click("디지털 게이지 지정")
        click(gauge.label, substring = true)
        assertEquals(SYLVAC_ADDRESS, vm.bearings.single().gaugeId)

        click("설정완료")
        // StandInGauge posts each link-up on the main looper, so this extra time lets both
        // connections come up before connected is checked.
        settle(300)
        assertEquals(Screen.BEARING_SELECT, vm.screen)
        assertTrue(vm.devices.describe(SYLVAC_ADDRESS).connected)
        assertTrue(vm.devices.describe(LC20_ADDRESS).connected)
    }
}
