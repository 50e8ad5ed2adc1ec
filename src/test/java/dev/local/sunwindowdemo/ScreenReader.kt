package dev.local.sunwindowdemo

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.WindowManagerGlobal
import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.platform.InfiniteAnimationPolicy
import androidx.compose.ui.platform.WindowRecomposerFactory
import androidx.compose.ui.platform.WindowRecomposerPolicy
import androidx.compose.ui.platform.createLifecycleAwareWindowRecomposer
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.state.ToggleableState
import kotlinx.coroutines.awaitCancellation
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import java.io.File
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.EmptyCoroutineContext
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
                n.config.getOrNull(SemanticsProperties.Text)?.any { it.text == tagOrText } == true ||
                n.config.getOrNull(SemanticsProperties.ContentDescription)?.contains(tagOrText) == true
        } ?: error("no node '$tagOrText' among ${texts()}")
        // the clickable is the node itself or its nearest ancestor with OnClick
        var n: SemanticsNode? = node
        while (n != null && n.config.getOrNull(SemanticsActions.OnClick) == null) n = n.parent
        val action = n?.config?.getOrNull(SemanticsActions.OnClick)?.action ?: error("'$tagOrText' is not clickable")
        action()
        idle()
    }

    /** Moves the first slider after the text title to value, as a finished drag does. */
    @JvmStatic
    fun slide(title: String, value: Float) {
        idle()
        val nodes = allNodes()
        val at = nodes.indexOfFirst { n -> n.config.getOrNull(SemanticsProperties.Text)?.any { it.text == title } == true }
        val node = nodes.drop(at + 1).firstOrNull { at >= 0 && it.config.getOrNull(SemanticsActions.SetProgress) != null }
            ?: error("no slider after '$title' among ${texts()}")
        node.config[SemanticsActions.SetProgress].action?.invoke(value)
        idle()
    }

    /** The switch of the row with this text: the first in the subtree of its nearest ancestor that holds one. */
    private fun switchOf(text: String): SemanticsNode {
        var n: SemanticsNode? = allNodes().firstOrNull { it.config.getOrNull(SemanticsProperties.Text)?.any { t -> t.text == text } == true }
            ?: error("no node '$text' among ${texts()}")
        while (n != null) {
            nodes(n).firstOrNull { it.config.getOrNull(SemanticsProperties.ToggleableState) != null }?.let { return it }
            n = n.parent
        }
        error("'$text' has no switch")
    }

    /** Whether the switch of the row with this text is on. */
    @JvmStatic
    fun checked(text: String): Boolean {
        idle()
        return switchOf(text).config[SemanticsProperties.ToggleableState] == ToggleableState.On
    }

    /** Flips the switch of the row with this text, also where tapping the row opens something else. */
    @JvmStatic
    fun toggle(text: String) {
        idle()
        switchOf(text).config[SemanticsActions.OnClick].action?.invoke()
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

    /**
     * Call before a test opens its windows. Compose popups poll their place on every frame and
     * indeterminate progress bars never end, so idle() would not return while one shows; as
     * compose-ui-test does, such endless frame loops wait instead. And Compose's main dispatcher is
     * static, shared by all tests: a dispatch posted as the previous test ended was dropped with the
     * looper's queue but left marked as scheduled, so nothing would recompose; it is scheduled anew.
     */
    @JvmStatic
    @OptIn(InternalComposeUiApi::class)
    fun prepareCompose() {
        WindowRecomposerPolicy.setFactory(object : WindowRecomposerFactory {
            override fun createRecomposer(windowRootView: View) = windowRootView.createLifecycleAwareWindowRecomposer(EndlessWait)
        })
        val main = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
        for (flag in listOf("scheduledTrampolineDispatch", "scheduledFrameDispatch")) ReflectionHelpers.setField(main, flag, false)
        main.dispatch(EmptyCoroutineContext, Runnable {})
    }

    private object EndlessWait : InfiniteAnimationPolicy {
        override suspend fun <R> onInfiniteOperation(block: suspend () -> R): R = awaitCancellation()
    }

    @JvmStatic
    fun idle() {
        shadowOf(Looper.getMainLooper()).idle()
        // No frame is drawn, so lay out what changed as a frame would: lazy lists add and reorder their rows
        windows().flatMap { composeRoots(it) }.forEach { it.measureAndLayoutForTest() }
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
