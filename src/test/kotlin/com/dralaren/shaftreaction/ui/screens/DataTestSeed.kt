/*
 * Writes an app state through AppStore.saveBlocking for MainActivity to restore when it starts:
 * one active test holding testBearing, and one session from savedSession that is kept both as a
 * session and as a report snapshot, plus the default SAG and crankshaft readings. Callers run it
 * in their constructors, ahead of the rules that launch the activity.
 */
package com.dralaren.shaftreaction.ui.screens

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.dralaren.shaftreaction.shaft.Crank
import com.dralaren.shaftreaction.shaft.PressureUnit
import com.dralaren.shaftreaction.shaft.Sag
import com.dralaren.shaftreaction.shaft.TestRecord
import com.dralaren.shaftreaction.ui.app.AppSnapshot
import com.dralaren.shaftreaction.ui.app.AppStore
import com.dralaren.shaftreaction.ui.app.RamType
import com.dralaren.shaftreaction.ui.app.ShipType
import com.dralaren.shaftreaction.ui.pdf.savedSession
import com.dralaren.shaftreaction.ui.pdf.testBearing

/** Saves a test with one bearing and one analysed session as the app stores its state; the app restores it when it starts. */
internal fun seedSavedSession() {
    val app = ApplicationProvider.getApplicationContext<Application>()
    val started = 1_700_000_000_000L
    // 3_600_000 ms puts the session one hour after the test's start time.
    val session = savedSession(testBearing, started + 3_600_000)
    // Each serial and the start count is 1, matching the single test, session and bearing.
    AppStore(app).saveBlocking(AppSnapshot(
        testSerial = 1, sessionSerial = 1, bearingSerial = 1, measurementStartCount = 1,
        activeTest = TestRecord(1, "T-001", false, "H1234", "홍길동", "1차", 1, started, listOf(testBearing)),
        sessions = listOf(session), reportSnapshots = listOf(session), bearings = listOf(testBearing),
        project = "H1234", worker = "홍길동", shipType = ShipType.CUSTOM, ramType = RamType.RAM150, effectiveArea = "153.90",
        pressureUnit = PressureUnit.BAR, barInterval = 20, correctionWorker = "", remembered = null,
        sagPreferred = Sag.preferredDefaults, sagExhaust = Sag.exhaustDefaults, sagMan = Sag.manDefaults,
        crankReadings = Crank.readingRows.associate { it.key to it.defaults }, crankMin = Crank.minDefaults, crankMax = Crank.maxDefaults,
    ))
}
