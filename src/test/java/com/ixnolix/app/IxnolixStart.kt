package com.ixnolix.app

import android.app.Application
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.onRoot
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.ixnolix.stubs.elm327.Elm327Simulator
import com.ixnolix.stubs.elm327.ShadowElm327Device
import com.ixnolix.stubs.vpic.VpicStubServer
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start in its host: MainActivity under Robolectric, with the stand-ins of stubs/. The
 * vPIC replacement runs on this machine and the app's setting points at it; the ELM327 stand-in is
 * paired as a bonded adapter with the Bluetooth permissions granted, as a user would. It prints what
 * the screen shows and saves a picture of it to target/ixnolix-start.png.
 *
 *     mvn -B -q test -Dtest=IxnolixStart
 */
@RunWith(AndroidJUnit4::class)
@Config(shadows = [ShadowElm327Device::class], qualifiers = "w411dp-h891dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class IxnolixStart {
    @get:Rule
    val compose = emptyComposeRule()

    @Test
    fun start() {
        val application = ApplicationProvider.getApplicationContext<Application>()
        // The server starts first so its base URL can be stored. The finally block stops it even
        // if launch fails.
        val vpic = VpicStubServer().start()
        // commit writes synchronously, so the URL is in place before the view model reads the
        // settings.
        application.getSharedPreferences(IxnolixViewModel.SETTINGS, Context.MODE_PRIVATE).edit()
            .putString(IxnolixViewModel.VPIC_BASE_URL, vpic.baseUrl).commit()
        ShadowElm327Device.pair(application, "00:1D:A5:68:98:8B", "OBDII", Elm327Simulator())
        try {
            ActivityScenario.launch(MainActivity::class.java).use { scenario ->
                compose.waitForIdle()
                println("Ixnolix, as MainActivity shows it (vPIC at ${vpic.baseUrl}, ELM327 paired as OBDII):")
                // The unmerged tree prints each text from its own node.
                printTexts(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode(), "")
                val picture = File("target/ixnolix-start.png")
                scenario.onActivity { activity ->
                    val view = activity.window.decorView
                    // The picture takes the decor view's laid-out size, set by the 411x891 dp
                    // qualifiers.
                    val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                    view.draw(Canvas(bitmap))
                    picture.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                }
                println("Picture: ${picture.absolutePath}")
            }
        } finally {
            vpic.stop()
        }
    }

    private fun printTexts(node: SemanticsNode, indent: String) {
        val texts = node.config.getOrNull(SemanticsProperties.Text)?.joinToString(" ") { it.text }
        val description = node.config.getOrNull(SemanticsProperties.ContentDescription)?.joinToString(" ")
        val line = listOfNotNull(texts, description?.let { "[$it]" }).joinToString(" ")
        if (line.isNotEmpty()) println(indent + line)
        // Only nodes that printed a line indent their children, so silent wrapper nodes add no
        // depth.
        node.children.forEach { printTexts(it, if (line.isNotEmpty()) "$indent  " else indent) }
    }
}
