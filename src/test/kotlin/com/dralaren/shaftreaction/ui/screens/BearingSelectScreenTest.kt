/*
 * Drives the bearing selection screen of MainActivity with Compose UI actions and checks the
 * activity's ShaftViewModel after each step. FreshViewModelFactory runs as the outer rule, and
 * GaugeStandIn is installed in the constructor before either rule runs, so the activity's
 * ViewModel is built fresh and takes this application's repository. Every UI action ends in
 * settle, which runs GaugeStandIn and then waits for Compose to go idle, so the assertions read
 * state after the gauges and recomposition have both caught up. The first test sets up one bearing
 * with gauges before it opens the screen; the second uses a bearing the ViewModel already holds.
 */
package com.dralaren.shaftreaction.ui.screens

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.dralaren.shaftreaction.MainActivity
import com.dralaren.shaftreaction.shaft.PressureUnit
import com.dralaren.shaftreaction.shaft.ReactionMode
import com.dralaren.shaftreaction.stubs.GaugeStandIn
import com.dralaren.shaftreaction.stubs.GaugeStandIn.LC20_ADDRESS
import com.dralaren.shaftreaction.stubs.GaugeStandIn.SYLVAC_ADDRESS
import com.dralaren.shaftreaction.ui.app.Bearing
import com.dralaren.shaftreaction.ui.app.RamType
import com.dralaren.shaftreaction.ui.app.Screen
import com.dralaren.shaftreaction.ui.app.ShaftViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp-land")
class BearingSelectScreenTest {
    val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(FreshViewModelFactory).around(compose)
    /**
     * Looked up on every access, so it always returns the activity's own ShaftViewModel.
     */
    private val vm get() = ViewModelProvider(compose.activity)[ShaftViewModel::class.java]

    // before the app starts, so its ViewModel takes this application's repository
    init { GaugeStandIn.install(ApplicationProvider.getApplicationContext()) }

    private fun settle(millis: Long = 0) {
        GaugeStandIn.run(millis)
        compose.waitForIdle()
    }

    private fun click(text: String) {
        // Requiring a click action skips plain labels with the same text; settle(100) runs
        // GaugeStandIn for 100 ms before waiting for idle.
        compose.onNode(hasText(text) and hasClickAction()).performClick()
        settle(100)
    }

    /** Types into the n-th text field of the screen (RAM AREA, Factor, then target or min/max). */
    private fun type(n: Int, text: String) {
        compose.onAllNodes(hasSetTextAction())[n].performTextReplacement(text)
        settle()
    }

    private fun replace(old: String, new: String) {
        // The field is found by its current text, so this fails when no field or more than one
        // field shows old.
        compose.onNode(hasSetTextAction() and hasText(old)).performTextReplacement(new)
        settle()
    }

    /**
     * The !! fails the test when the ViewModel holds no error for that key; otherwise its message
     * must be on screen.
     */
    private fun showsError(field: String) = compose.onNodeWithText(vm.notices.fieldErrors[field]!!).assertExists()

    private fun openAndPick(bearing: Bearing) {
        click("베어링")
        assertEquals(Screen.BEARING_SELECT, vm.screen)
        // Index 0 because the position text can appear on several nodes; picking only makes the
        // bearing pending, and the move button makes it active.
        compose.onAllNodesWithText(bearing.position)[0].performClick()
        settle()
        assertEquals(bearing.id, vm.pendingBearingId)
    }

    @Test
    fun conditionsOfARangeBearingThenMoveToIt() {
        // A count of one, then the scan and setup calls, leaves exactly one bearing, which
        // single() checks.
        vm.bearingCountText = "1"
        vm.applyBearingCount()
        vm.scanDevices()
        settle()
        val bearing = vm.bearings.single()
        vm.changePressureModule(LC20_ADDRESS)
        vm.assignGauge(bearing, SYLVAC_ADDRESS)
        vm.completeSetup()
        settle(300)
        openAndPick(bearing)

        type(1, "1")
        assertEquals(1.0, bearing.factor!!, 0.0)
        type(2, "5")
        type(3, "2")
        // With min 5 and max 2 the range check fails; replacing 2 with 10 clears it, and the 10 tf
        // maximum is stored as 10 × 9.80665 = 98.0665 kN.
        compose.onNodeWithText("최대값은 최소값 이상이어야 합니다.").assertExists()
        replace("2", "10")
        assertNull(vm.notices.fieldErrors["range"])
        assertEquals(10 * 9.80665, bearing.maxReactionKn!!, 1e-9)

        click(RamType.RAM50.label)
        click(RamType.RAM150.label)
        assertEquals(RamType.RAM150.area, vm.effectiveAreaText)
        // Tapping RAM150 again and then CUSTOM puts focus on the custom name field, which the next
        // input types into.
        click(RamType.RAM150.label)
        click(RamType.CUSTOM.label)
        compose.onNode(isFocused()).performTextInput("200톤 RAM")
        assertEquals("200톤 RAM", vm.customRamText)
        // Going back to the list leaves the area field holding the RAM150 area text, which replace
        // finds it by.
        compose.onNodeWithContentDescription("목록 다시 열기").performClick()
        settle()
        assertFalse(vm.customRamVisible)
        replace(RamType.RAM150.area!!, "160")
        assertEquals(160.0, vm.area, 0.0)
        click(PressureUnit.BAR.optionLabel)
        click(PressureUnit.KGF.optionLabel)
        assertEquals(PressureUnit.KGF, vm.pressureUnit)

        click("고급 · 게이지 표시 보정")
        compose.onNode(hasText("− 빼기") and hasClickAction()).performScrollTo()
        // The subtract button sets the sign, so committing 0.05 with the IME action stores −0.05
        // for the assigned gauge.
        click("− 빼기")
        replace(vm.offsetText, "0.05")
        compose.onNode(hasSetTextAction() and hasText("0.05")).performImeAction()
        settle()
        assertEquals(-0.05, vm.gaugeOffset(SYLVAC_ADDRESS), 1e-9)

        compose.onNode(hasText("선택 베어링으로 이동") and hasClickAction()).performScrollTo()
        click("선택 베어링으로 이동")
        assertEquals(Screen.MEASURE, vm.screen)
        assertEquals(bearing.id, vm.activeBearingId)
    }

    @Test
    fun targetAndToleranceOfAPercentBearingAndAnEmptyFactorBlocksTheMove() {
        val bearing = vm.bearings.first { it.reactionMode == ReactionMode.PERCENT }
        openAndPick(bearing)
        // A lone minus sign is not a number, so the target field gets an error.
        type(2, "-")
        showsError("target")
        replace("-", "50")
        assertNull(vm.notices.fieldErrors["target"])
        click("5")
        click("10")
        assertEquals(10, bearing.tolerance)
        compose.onNodeWithText("100% ± 10% 이내 OK").assertExists()

        // The factor was never entered, so the move is refused and the screen stays on bearing
        // selection.
        click("선택 베어링으로 이동")
        assertEquals(Screen.BEARING_SELECT, vm.screen)
        showsError("factor")
        assertTrue(vm.factorInvalid)
    }
}
