/*
 * The start command (see README): runs the app under Robolectric, its host here. It puts the gauge
 * stand-ins in range, launches MainActivity on a tablet-sized screen, does the host's part that
 * Robolectric leaves undone (starting a service the app asked for, answering a save picker), then
 * prints the text on the screen and saves a PNG of it to target/start.png. Surefire's default
 * includes skip it; it runs only when named: -Dtest=StartApp.
 */

package com.dralaren.shaftreaction.stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import com.dralaren.shaftreaction.MainActivity
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-land", shadows = [ShadowPdfDocument::class])
class StartApp {
    init { GaugeStandIn.install(RuntimeEnvironment.getApplication()) }

    @get:Rule val app = createAndroidComposeRule<MainActivity>()

    @Test fun start() {
        GaugeStandIn.run(500)
        SavePicker.answer(app.activity, File("target/exports"))
        app.waitForIdle()
        println("── screen text ──")
        texts(app.onRoot(useUnmergedTree = true).fetchSemanticsNode()).forEach(::println)
        val view = app.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("── saved target/start.png (${view.width}x${view.height}) ──")
    }

    private fun texts(node: SemanticsNode): List<String> =
        (node.config.getOrNull(SemanticsProperties.Text)?.map { it.text } ?: emptyList()) + node.children.flatMap(::texts)
}
