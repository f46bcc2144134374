package com.ixlaren.drop

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.ui.platform.AbstractComposeView
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The start command (README "Start"): launches MainActivity in the DropApplication the manifest
 * declares, lets it settle, prints the text on screen and writes a PNG to -Dstart.out
 * (default target/start.png). -Dstart.onboarded=true starts past onboarding.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartScreen {
    @Test
    fun start() {
        // -Dstart.onboarded=true starts as after onboarding (home) instead of a fresh install.
        if (System.getProperty("start.onboarded") == "true") {
            kotlinx.coroutines.runBlocking { AppGraph.settingsRepository.update { it.copy(onboardingDone = true) } }
        }
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        repeat(50) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
        val root = activity.window.decorView
        println("START app=${activity.application.javaClass.name} activity=${activity.javaClass.name}")
        println("START text:\n" + screenText(root).joinToString("\n"))
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val out = File(System.getProperty("start.out") ?: "target/start.png")
        out.parentFile?.mkdirs()
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("START png: ${out.absolutePath} (${bitmap.width}x${bitmap.height})")
        controller.pause().stop().destroy()
    }

    private fun screenText(v: View): List<String> = when (v) {
        is AbstractComposeView -> composeText(v)
        is TextView -> listOf(v.text.toString())
        is ViewGroup -> (0 until v.childCount).flatMap { screenText(v.getChildAt(it)) }
        else -> emptyList()
    }

    private fun composeText(v: AbstractComposeView): List<String> {
        val owner = (0 until v.childCount).map { v.getChildAt(it) }
            .firstOrNull { it is androidx.compose.ui.node.RootForTest } as? androidx.compose.ui.node.RootForTest ?: return emptyList()
        // Every node of the unmerged tree, in tree order: walking SemanticsNode.children from the root
        // reached only part of the text on screen.
        return owner.semanticsOwner.getAllSemanticsNodes(mergingEnabled = false).flatMap { n ->
            n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
                n.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty().map { "[$it]" }
        }
    }
}
