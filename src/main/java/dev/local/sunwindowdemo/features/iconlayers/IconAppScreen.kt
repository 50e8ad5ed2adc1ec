/*
 * Shows the icon settings for one app: three preview tiles and three option groups bound to a
 * stored policy object. Each option change writes the policy through save, which bumps revision.
 * The generation, the match flag and revision all key the produceState that loads the entry, and
 * that result plus a theme colour then key the preview loading. Picked images go through a
 * document picker whose target slot is recorded before launch, and the busy flag greys out choices
 * while work runs.
 */
package dev.local.sunwindowdemo.features.iconlayers

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import dev.local.sunwindowdemo.LaunchableApp
import dev.local.sunwindowdemo.core.ui.Hint
import dev.local.sunwindowdemo.core.ui.SettingRow
import dev.local.sunwindowdemo.core.ui.SettingsGroup
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun IconAppScreen(app: LaunchableApp?, bottomInset: Dp = 0.dp) {
    // With no app there is nothing to configure, so only a hint is shown and none of the state
    // below is created.
    if (app == null) {
        Column(Modifier.fillMaxSize().padding(16.dp)) { Hint("应用不可用") }
        return
    }
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Keyed only on the package name, so the store is read again when the app changes, not on
    // every recomposition.
    val layers = remember(app.packageName) { IconLayerStore.read(context) }
    val generation = layers.getString("generation", "")
    // Reset to false whenever the package or generation changes, so an earlier app's match is not
    // reused while isPackageInGeneration runs on the IO dispatcher.
    val matched = remember(app.packageName, generation) { mutableStateOf(false) }
    LaunchedEffect(app.packageName, generation) {
        matched.value = withContext(Dispatchers.IO) { isPackageInGeneration(context, generation, app) }
    }
    // Changes to this object are made in place. The screen signals them through revision rather
    // than relying on the object itself.
    val policy = remember(app.packageName) { IconPolicy.read(context, app.packageName) }
    // Its only meaning is change. Each increment, from save or from applyPickedImage, restarts the
    // entry and preview loaders keyed on it.
    val revision = remember { mutableIntStateOf(0) }
    // Target of the next picked image: 0 background, 1 foreground, 2 monochrome, 3 notification
    val uploadSlot = remember { mutableIntStateOf(0) }
    val busy = remember { mutableStateOf(false) }
    val hint = remember { mutableStateOf("") }
    val sheet = remember { mutableStateOf(false) }

    // The policy is persisted before revision is bumped, so the reloads keyed on revision start
    // after the write.
    fun save() {
        IconPolicy.save(context, app.packageName, policy)
        revision.intValue++
    }

    // A null uri, from a cancelled pick, does nothing, and the mode already saved stays selected.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) scope.launch {
            applyPickedImage(policy, busy, context, uri, uploadSlot, hint, app, revision)
        }
    }

    // The slot must be set before launching, because the result callback passes uploadSlot on to
    // applyPickedImage. For example, upload(2) targets the monochrome image.
    fun upload(slot: Int) {
        uploadSlot.intValue = slot
        launcher.launch(arrayOf("image/*"))
    }

    // Starts as null and restarts when any of the five keys changes. The matched state object
    // itself is passed in, not its current value.
    val entry = produceState<IconAssets.Entry?>(null, app.packageName, generation, revision.intValue, matched.value) {
        value = withContext(Dispatchers.IO) { resolveIconEntry(context, app, policy, generation, matched) }
    }
    // Resolved here as an ARGB int, since the theme cannot be read inside the IO block. It is also
    // a key, so a theme change redraws the previews.
    val monochromePrimary = MaterialTheme.colorScheme.onPrimaryContainer.toArgb()
    // Three slots, one per tile by index. Each stays null, drawn as a dash, until loading fills
    // it.
    val previews = produceState(listOf<ImageBitmap?>(null, null, null), entry.value, monochromePrimary, revision.intValue) {
        value = withContext(Dispatchers.IO) { buildIconPreviews(context, app, entry, monochromePrimary) }
    }

    LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp, 8.dp, 16.dp, 32.dp + bottomInset),
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        item {
            Row(
                Modifier.fillMaxWidth().padding(vertical = 8.dp),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.Top,
            ) {
                // The third tile gets the inverse surface colour and a 44dp image. The others draw
                // 78dp images in the same 96dp box.
                listOf("彩色", "莫奈", "通知").forEachIndexed { index, label ->
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Surface(
                            shape = MaterialTheme.shapes.extraLarge,
                            color = if (index == 2) MaterialTheme.colorScheme.inverseSurface else MaterialTheme.colorScheme.primaryContainer,
                        ) {
                            Box(Modifier.size(96.dp), contentAlignment = Alignment.Center) {
                                val image = previews.value[index]
                                if (image == null) {
                                    Text("—")
                                } else {
                                    Image(image, null, Modifier.size(if (index == 2) 44.dp else 78.dp))
                                }
                            }
                        }
                        Text(label, Modifier.padding(top = 8.dp), style = MaterialTheme.typography.labelLarge)
                    }
                }
            }
        }
        item { Spacer(Modifier.height(14.dp)) }
        // ModeRows reports the row index as the value. Value 1 opens the sheet instead of the
        // picker, because that mode needs two images.
        item { SettingsGroup { ModeRows(listOf("自动", "手动前后景", "算法补全", "不处理"), policy.color, !busy.value) { value ->
            policy.color = value
            save()
            if (value == IconPolicy.MANUAL) sheet.value = true
        } } }
        item { Spacer(Modifier.height(14.dp)) }
        item { SettingsGroup { ModeRows(listOf("跟随前景", "上传单色图片", "不处理"), policy.monochrome, !busy.value) { value ->
            policy.monochrome = value
            save()
            // Choosing upload saves the mode first and then opens the picker for slot 2.
            if (value == IconPolicy.UPLOAD) upload(2)
        } } }
        item { Spacer(Modifier.height(14.dp)) }
        item { SettingsGroup { ModeRows(listOf("跟随前景", "上传图片", "不处理"), policy.notification, !busy.value) { value ->
            policy.notification = value
            save()
            // Same pattern as the monochrome group, targeting slot 3.
            if (value == IconPolicy.UPLOAD) upload(3)
        } } }
        // Appended after the groups, so the notice and hint appear at the end of the list.
        if (busy.value) item(content = linearProgress)
        if (hint.value.isNotBlank()) item { Hint(hint.value) }
    }

    // Dismissing the sheet only hides it and leaves the colour mode as saved.
    if (sheet.value) {
        ModalBottomSheet({ sheet.value = false }) {
            Column(
                Modifier.fillMaxWidth().navigationBarsPadding().padding(horizontal = 20.dp).padding(bottom = 24.dp),
            ) {
                Text("手动前后景", Modifier.padding(top = 4.dp, bottom = 14.dp), style = MaterialTheme.typography.headlineSmall)
                SettingsGroup {
                    // While busy, null is passed instead of an action. Otherwise a tap closes the
                    // sheet first and then opens the picker for slot 0 or 1.
                    SettingRow("背景图", if (policy.background.isNotEmpty()) "已选择" else "未选择", if (busy.value) null else {
                        { sheet.value = false; upload(0) }
                    })
                    SettingRow("透明前景", if (policy.foreground.isNotEmpty()) "已选择" else "未选择", if (busy.value) null else {
                        { sheet.value = false; upload(1) }
                    })
                }
            }
        }
    }
}

/**
 * Each row hands its position to choose. The radio button has no click handler of its own, so taps
 * go through the row, and enabled is applied to both the row and the radio button.
 */
@Composable
private fun ModeRows(labels: List<String>, selected: Int, enabled: Boolean, choose: (Int) -> Unit) {
    labels.forEachIndexed { index, label ->
        SettingRow(label, null, if (enabled) { { choose(index) } } else null, trailing = {
            RadioButton(selected = selected == index, onClick = null, enabled = enabled)
        })
    }
}
