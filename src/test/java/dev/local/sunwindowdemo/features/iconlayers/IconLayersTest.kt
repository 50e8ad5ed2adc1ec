package dev.local.sunwindowdemo.features.iconlayers

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract
import android.provider.DocumentsContract.Document
import androidx.test.core.app.ApplicationProvider
import dev.local.sunwindowdemo.Launch
import dev.local.sunwindowdemo.ScreenReader
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowBinder
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.time.Duration
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream

/** A small pack: alpha has a good pair, beta's 1.png is not a PNG; a theme holds alpha again. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class IconLayersTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private val prefs get() = IconLayerStore.prefs(ctx)
    private val progress = IconArchive.Progress { _, _, _ -> }
    private val alpha = "com.example.alpha"
    private val beta = "com.example.beta"

    @Before
    fun apps() {
        for ((pkg, label) in listOf(alpha to "Alpha", beta to "Beta")) Launch.installApp(pkg, label)
    }

    /** A square of colour on a clear border, so the layer has a shape to cut out. */
    private fun png(color: Int, size: Int = 16) = ByteArrayOutputStream().also {
        Bitmap.createBitmap(IntArray(size * size) { i -> if (i / size in size / 4 until size * 3 / 4 && i % size in size / 4 until size * 3 / 4) color else 0 },
            size, size, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
    }.toByteArray()

    private fun zip(vararg entries: Pair<String, ByteArray>): Uri {
        val file = File.createTempFile("pack", ".zip", ctx.filesDir)
        ZipOutputStream(file.outputStream()).use { out ->
            for ((name, bytes) in entries) { out.putNextEntry(ZipEntry(name)); out.write(bytes); out.closeEntry() }
        }
        return Uri.fromFile(file)
    }

    private fun pack() = zip(
        "icons/$alpha/0.png" to png(0xffff0000.toInt()), "icons/$alpha/1.png" to png(0xff0000ff.toInt()),
        "icons/$beta/0.png" to png(0xff00ff00.toInt()), "icons/$beta/1.png" to "not a png".toByteArray(),
        "themes/dark/icons/$alpha/0.png" to png(0xff000000.toInt()), "themes/dark/icons/$alpha/1.png" to png(-1),
    )

    /** Installs the pack's base source as the picker result would, closing the archive. */
    private fun install(uri: Uri = pack(), cancel: AtomicBoolean = AtomicBoolean()): IconLibrary.Result =
        IconLibrary.prepare(ctx, uri, false, AtomicBoolean(), progress).use {
            IconLibrary.install(ctx, it, it.sources.first { s -> s.key == "icons/" }, cancel, progress)
        }

    private fun imports() = ctx.cacheDir.list().orEmpty().filter { it.startsWith("icon-import-") }

    /** Waits for work the screens run on Dispatchers.IO or threads, advancing the paused main looper. */
    private fun until(what: String, done: () -> Boolean) {
        repeat(1000) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            if (done()) return
            Thread.sleep(20)
        }
        fail("$what; screen: ${ScreenReader.texts()}")
    }

    private fun refreshes() = shadowOf(ctx as android.app.Application).broadcastIntents.filter { it.action == IconLayerStore.REFRESH }

    private fun pick(activity: Activity, uri: Uri) {
        val request = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    @Test
    fun switchesAreStoredAndRefresh() {
        Launch().open("IconLayers", null)
        ScreenReader.click("启用图标适配")
        ScreenReader.click("通知图标替换")
        assertTrue(prefs.getBoolean("enabled", false) && prefs.getBoolean("notifications", false))
        assertEquals(setOf(IconLayerStore.LAUNCHER, "com.android.systemui", "android", "dev.nativecomplements.module"),
            refreshes().map { it.`package` }.toSet())
        assertTrue(refreshes().size == 8 && refreshes().none { it.getBooleanExtra("all", true) })
    }

    private fun pickZip(page: Activity) {
        ScreenReader.click("导入图标库")
        until("sheet") { "选择 ZIP 文件" in ScreenReader.texts() }
        ScreenReader.click("选择 ZIP 文件")
        pick(page, pack())
        until("chooser") { "选择要安装的图标包" in ScreenReader.texts() }
    }

    @Test
    fun importsZipThroughChooserAndClosesArchive() {
        val launch = Launch()
        launch.open("Home", null)
        launch.step("图标适配")
        pickZip(launch.top())
        assertTrue("主题 · dark" in ScreenReader.texts())
        ScreenReader.click("基础图标 · icons/")
        until("installed") { "导入 1 个 · 跳过 0 个 · 失败 1 个" in ScreenReader.texts() }
        Launch.awaitCatalog()
        until("matched") { "基础图标 · icons/ · 1 个图标 · 已安装匹配 1 个" in ScreenReader.texts() }
        val texts = ScreenReader.texts()
        assertEquals(texts.indexOf("Alpha") + 1, texts.indexOf("已应用自定义图标"))
        assertEquals(texts.indexOf("Beta") + 1, texts.indexOf("未找到同名图标"))
        assertEquals(listOf<String>(), imports())
        // Leaving the page with the chooser open closes that archive too.
        pickZip(launch.top())
        assertEquals(1, imports().size)
        launch.step("back")
        assertEquals(listOf<String>(), imports())
    }

    @Test
    fun importsFolderAsTheZipWouldBe() {
        val root = File(ctx.filesDir, "pack")
        ZipFile(pack().path!!).use { zip ->
            for (e in zip.entries()) File(root, e.name).apply { parentFile!!.mkdirs(); writeBytes(zip.getInputStream(e).readBytes()) }
        }
        Robolectric.setupContentProvider(FolderProvider::class.java, "test.folders")
        IconLibrary.prepare(ctx, DocumentsContract.buildTreeDocumentUri("test.folders", root.path), true, AtomicBoolean(), progress).use {
            assertEquals(listOf("icons/", "themes/dark/icons/"), it.sources.map { s -> s.key })
            assertEquals("导入 1 个 · 跳过 0 个 · 失败 1 个", IconLibrary.install(ctx, it, it.sources[0], AtomicBoolean(), progress).toString())
        }
    }

    @Test
    fun appPageSavesModesAndPickedLayers() {
        install()
        val page = Launch().open("IconApp", alpha)
        Launch.awaitCatalog()
        // Library layers for alpha: the colour and the derived monochrome previews are drawn.
        until("previews") { ScreenReader.texts().let { "Alpha" in it && it.count { t -> t == "—" } == 1 } }
        ScreenReader.click("不处理")
        assertEquals(3, IconPolicy.read(ctx, alpha).color)
        ScreenReader.click("手动前后景")
        ScreenReader.click("背景图")
        pick(page, Uri.fromFile(File(ctx.filesDir, "bg.png").apply { writeBytes(png(-1)) }))
        until("picked") { IconPolicy.read(ctx, alpha).background.isNotEmpty() }
        val policy = IconPolicy.read(ctx, alpha)
        assertEquals(1, policy.color)
        assertTrue(IconOverrides.image(ctx, policy.background).isFile)
    }

    @Test
    fun topBarRefreshResetAndDiagnostics() {
        install()
        val launch = Launch()
        launch.open("IconLayers", null)
        ScreenReader.click("刷新图标")
        assertTrue(refreshes().last().getBooleanExtra("all", false))
        assertEquals("已请求刷新图标", ShadowToast.getTextOfLatestToast())
        ScreenReader.click("⋮")
        ScreenReader.click("重置全部图标")
        ScreenReader.click("确认")
        until("removed") { ShadowToast.getTextOfLatestToast() == "图标库已移除" }
        assertFalse(prefs.contains("generation"))
        assertEquals(setOf(alpha), prefs.getStringSet("restore", null))
        launch.open("Tools", null)
        launch.step("图标实验与诊断")
        assertTrue("等待桌面连接 · 已加载 0 个" in ScreenReader.texts())
        ScreenReader.click("粉色双层 Demo")
        assertEquals(1, prefs.getInt("mode", 0))
    }

    private fun call(uid: Int, method: String, arg: String? = null, extras: Bundle? = null): Bundle? {
        ShadowBinder.setCallingUid(uid)
        return ctx.contentResolver.call(IconLayerStore.URI, method, arg, extras)
    }

    private fun open(uid: Int, path: String, mode: String = "r") {
        ShadowBinder.setCallingUid(uid)
        ctx.contentResolver.openFileDescriptor(IconLayerStore.URI.buildUpon().path(path).build(), mode)!!.close()
    }

    @Test
    fun providerAnswersOnlyItsCallers() {
        install()
        val self = ctx.applicationInfo.uid
        val launcher = 10123
        shadowOf(ctx.packageManager).setPackagesForUid(launcher, IconLayerStore.LAUNCHER)
        val generation = prefs.getString("generation", "")!!
        val read = call(self, "read")!!
        assertEquals(setOf(alpha, beta), read.getStringArrayList("targets")!!.toSet())
        assertEquals(listOf(alpha), read.getStringArrayList("packages"))
        open(launcher, "layers/$generation/$alpha/1.png")
        assertThrows(FileNotFoundException::class.java) { open(launcher, "layers/$generation/$beta/0.png") }
        assertThrows(SecurityException::class.java) { open(launcher, "layers/$generation/$alpha/0.png", "w") }
        val picked = IconOverrides.store(ctx, Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888))
        assertThrows(FileNotFoundException::class.java) { open(self, "custom/$picked.png") }
        IconPolicy.save(ctx, alpha, IconPolicy().also { it.monoImage = picked })
        open(self, "custom/$picked.png")
        // A stranger gets nothing; started is for the system uid; report only from the launcher.
        assertThrows(SecurityException::class.java) { call(10999, "read") }
        assertThrows(SecurityException::class.java) { open(10999, "custom/$picked.png") }
        assertThrows(SecurityException::class.java) { call(launcher, "started", alpha) }
        assertEquals(0, call(1000, "started", alpha)!!.size())
        val report = Bundle().apply { putString("status", "已连接"); putInt("loaded", 2); putString("loadedGeneration", generation) }
        assertThrows(IllegalArgumentException::class.java) { call(self, "report", null, report) }
        install()
        call(launcher, "report", null, Bundle(report).apply { putString("loadedGeneration", prefs.getString("generation", "")) })
        assertEquals("已连接", prefs.getString("status", ""))
        assertEquals(listOf(prefs.getString("generation", "")), IconLibrary.root(ctx).list()!!.toList())
        assertFalse(prefs.contains("restore"))
    }

    @Test
    fun assetsBuildIconsFromLibraryAndSwitches() {
        install()
        IconPolicy.save(ctx, alpha, IconPolicy().also { it.notification = IconPolicy.FOLLOW })
        fun load(): Boolean = IconAssets.load(ctx, ctx.contentResolver.call(IconLayerStore.URI, "read", null, null)!!) { false }
        assertTrue(load())
        assertTrue(IconAssets.colored(ctx, alpha) is ImportedIcon)
        assertNull(IconAssets.colored(ctx, beta))
        assertNull(IconAssets.notification(ctx, alpha))
        IconLayerStore.notifications(ctx, true)
        load()
        assertNotNull(IconAssets.notification(ctx, alpha))
        IconLayerStore.enabled(ctx, false)
        load()
        assertNull(IconAssets.colored(ctx, alpha))
    }

    @Test
    fun archiveRefusesUnsafePathsAndPacksWithoutPairs() {
        assertTrue(IconArchive.safePath("a/com.x/0.png") && IconArchive.safePath("a/"))
        for (bad in listOf("", "/a", "a/../b", "./a", "a//b", "a\\b", "c:/a")) assertFalse(bad, IconArchive.safePath(bad))
        fun refused(uri: Uri) = assertThrows(IOException::class.java) { IconLibrary.prepare(ctx, uri, false, AtomicBoolean(), progress) }.message
        assertEquals("压缩包包含异常路径", refused(zip("../$alpha/0.png" to png(-1))))
        assertEquals("未找到按包名排列的 0.png 和 1.png 图标", refused(zip("icons/noDots/0.png" to png(-1), "x/fancy_icons/$alpha/0.png" to png(-1))))
        assertEquals(listOf<String>(), imports())
        // A pack whose only file is an inner "icons" zip is read from that zip.
        val inner = File(pack().path!!).readBytes()
        IconLibrary.prepare(ctx, zip("theme/icons" to inner), false, AtomicBoolean(), progress).use {
            assertEquals(listOf("icons/", "themes/dark/icons/"), it.sources.map { s -> s.key })
        }
    }

    @Test
    fun installValidatesImagesAndKeepsOldLibraryOnFailure() {
        install()
        val generation = prefs.getString("generation", "")
        val oversize = ByteArray(9 shl 20)
        val broken = zip("icons/$alpha/0.png" to png(-1, 2049), "icons/$alpha/1.png" to png(-1),
            "icons/$beta/0.png" to oversize, "icons/$beta/1.png" to png(-1), "icons/com.example.gamma/0.png" to png(-1))
        val refused = assertThrows(IOException::class.java) { install(broken) }
        assertEquals("没有可用的完整双层图标，原图标库已保留", refused.message)
        assertThrows(CancellationException::class.java) { install(cancel = AtomicBoolean(true)) }
        assertEquals(generation, prefs.getString("generation", ""))
        assertEquals(listOf(generation), IconLibrary.root(ctx).list()!!.toList())
        assertEquals(1, IconLibrary.packages(ctx, generation!!).size)
    }

    @Test
    fun policiesSaveInRangeAndOriginalsOverride() {
        prefs.edit().putStringSet("originals", setOf(alpha)).commit()
        assertEquals(IconPolicy.ORIGINAL, IconPolicy.read(ctx, alpha).color)
        IconPolicy.save(ctx, alpha, IconPolicy().also { it.color = 2; it.monochrome = 7; it.background = "../x"; it.generatedVersion = "6:1" })
        val saved = IconPolicy.read(ctx, alpha)
        assertEquals(listOf(2, 0, IconPolicy.UNCHANGED, "", "6:1"),
            listOf(saved.color, saved.monochrome, saved.notification, saved.background, saved.generatedVersion))
        assertFalse(prefs.getStringSet("originals", null)!!.contains(alpha))
        assertThrows(IllegalArgumentException::class.java) { IconPolicy.save(ctx, "nodots", saved) }
        assertEquals(0, IconPolicy.parse("{broken").size)
    }
}

/** A document tree over plain files, as a folder picked with OpenDocumentTree; ids are paths. */
class FolderProvider : ContentProvider() {
    override fun onCreate() = true
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?) =
        MatrixCursor(arrayOf(Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME, Document.COLUMN_MIME_TYPE)).apply {
            for (f in File(DocumentsContract.getDocumentId(uri)).listFiles()!!) addRow(arrayOf(f.path, f.name, if (f.isDirectory) Document.MIME_TYPE_DIR else "image/png"))
        }
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(File(DocumentsContract.getDocumentId(uri)), ParcelFileDescriptor.MODE_READ_ONLY)
    override fun getType(uri: Uri) = null
    override fun insert(uri: Uri, values: ContentValues?) = null
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
}
