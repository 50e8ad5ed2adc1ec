package dev.local.sunwindowdemo

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.WindowManagerGlobal
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration
import java.io.FileOutputStream

/** Reads what Compose shows, without compose-ui-test: walks the semantics trees of every window. */
object ScreenReader {
    /** Every window's root view, in z-order (activity first, then dialogs). Hidden API: compiles against android-all. */
    @JvmStatic
    fun windows(): List<View> {
        val wmg = WindowManagerGlobal.getInstance()
        // an activity behind another one is hidden, as on a device (see Launch)
        return wmg.viewRootNames.map { wmg.getRootView(it) }.filter { it.visibility == View.VISIBLE }
    }

    @JvmStatic
    fun composeRoots(view: View): List<RootForTest> = when {
        view is RootForTest -> listOf(view)
        view is ViewGroup -> (0 until view.childCount).flatMap { composeRoots(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun nodes(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap { nodes(it) }

    private fun allNodes(): List<SemanticsNode> =
        windows().flatMap { composeRoots(it) }.flatMap { nodes(it.semanticsOwner.unmergedRootSemanticsNode) }

    /** The texts on screen, in tree order, across all windows. */
    @JvmStatic
    fun texts(): List<String> {
        idle()
        return allNodes().flatMap { n ->
            (n.config.getOrNull(SemanticsProperties.Text)?.map { it.text } ?: emptyList()) +
                listOfNotNull(n.config.getOrNull(SemanticsProperties.EditableText)?.text) +
                (n.config.getOrNull(SemanticsProperties.ContentDescription) ?: emptyList()).map { "[$it]" }
        }
    }

    /** Clicks the node with this test tag or text. */
    @JvmStatic
    fun click(tagOrText: String) {
        idle()
        val node = allNodes().firstOrNull { n ->
            n.config.getOrNull(SemanticsProperties.TestTag) == tagOrText ||
                n.config.getOrNull(SemanticsProperties.Text)?.any { it.text == tagOrText } == true
        } ?: error("no node '$tagOrText' among ${texts()}")
        // the clickable is the node itself or its nearest ancestor with OnClick
        var n: SemanticsNode? = node
        while (n != null && n.config.getOrNull(SemanticsActions.OnClick) == null) n = n.parent
        val action = n?.config?.getOrNull(SemanticsActions.OnClick)?.action ?: error("'$tagOrText' is not clickable")
        action()
        idle()
    }

    /** Types into the first text field on screen. */
    @JvmStatic
    fun type(text: String) {
        idle()
        val node = allNodes().firstOrNull { it.config.getOrNull(SemanticsActions.SetText) != null }
            ?: error("no text field among ${texts()}")
        node.config[SemanticsActions.SetText].action?.invoke(androidx.compose.ui.text.AnnotatedString(text))
        idle()
    }

    @JvmStatic
    fun idle() {
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Draws every window into one bitmap (dialogs at their position, over a dim layer) and writes a PNG. */
    @JvmStatic
    fun screenshot(file: File): File {
        // let animations (switch thumb, dialog fade-in) finish: advance the paused main looper's clock
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        val wins = windows()
        val base = wins.first()
        val bmp = Bitmap.createBitmap(base.width, base.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        canvas.drawColor(Color.WHITE)
        for (w in wins) {
            val lp = w.layoutParams as? WindowManager.LayoutParams
            if (w !== base && lp != null && (lp.flags and WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0) {
                canvas.drawColor(Color.argb((lp.dimAmount * 255).toInt(), 0, 0, 0))
            }
            val loc = IntArray(2)
            w.getLocationOnScreen(loc)
            val x = if (w === base) 0 else (base.width - w.width) / 2
            val y = if (w === base) 0 else (base.height - w.height) / 2
            canvas.save()
            canvas.translate(x.toFloat(), y.toFloat())
            w.draw(canvas)
            canvas.restore()
        }
        file.parentFile?.mkdirs()
        FileOutputStream(file).use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return file
    }
}
