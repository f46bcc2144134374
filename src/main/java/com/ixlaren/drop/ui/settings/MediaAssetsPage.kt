package com.ixlaren.drop.ui.settings

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.ixlaren.drop.data.MediaAssets
import com.ixlaren.drop.data.CreatorSeals
import com.ixlaren.drop.ui.components.ButtonVariant
import com.ixlaren.drop.ui.components.CenterSheet
import com.ixlaren.drop.ui.components.FrostButton
import com.ixlaren.drop.ui.components.FrostInput
import com.ixlaren.drop.ui.components.FrostRow
import com.ixlaren.drop.ui.components.FrostRows
import com.ixlaren.drop.ui.components.FrostSheet
import com.ixlaren.drop.ui.components.MenuItem
import com.ixlaren.drop.ui.components.MenuRow
import com.ixlaren.drop.ui.components.MenuTone
import com.ixlaren.drop.ui.components.Note
import com.ixlaren.drop.ui.components.SheetFooter
import java.io.File
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** What a pending edit of a media entry does. */
enum class Verb { Rename, Move, Delete }

/** The media-assets page's import job: [importUris] over the picked [uris]. */
class MediaAssetsImport(
    val uris: List<Uri>,
    val error: MutableState<String?>,
    val assets: MediaAssets,
    val folder: MutableState<String>,
    val reload: MutableState<Int>,
    @Suppress("UNUSED_PARAMETER") completion: Continuation<Unit>?,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) = importUris(uris, error, assets, folder, reload)
}

/**
 * The user's media under files/media: folders first, then files. Import copies picked images and
 * audio into the open folder; a row's menu renames, moves or deletes it.
 */
@Composable
fun MediaAssetsPage() {
    val context = LocalContext.current
    val assets = remember { MediaAssets(File(context.filesDir, "media"), context.contentResolver) }
    val scope = rememberCoroutineScope()
    val folder = remember { mutableStateOf("") }
    val reload = remember { mutableStateOf(0) }
    val error = remember { mutableStateOf<String?>(null) }
    // The tapped entry (its menu is open) and the edit waiting for input or confirmation.
    val menu = remember { mutableStateOf<Any?>(null) }
    val pending = remember { mutableStateOf<Pair<Verb, MediaAssets.Entry>?>(null) }
    var entries by remember { mutableStateOf<List<MediaAssets.Entry>>(emptyList()) }
    LaunchedEffect(folder.value, reload.value) { entries = assets.list(folder.value) }

    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetMultipleContents()) { uris: List<Uri> ->
        // A cancelled pick returns an empty list and starts no import.
        if (uris.isNotEmpty()) scope.launch(block = MediaAssetsImport(uris, error, assets, folder, reload, null))
    }

    Spacer(Modifier.height(8.dp))
    FrostRows {
        FrostRow(
            title = if (folder.value.isEmpty()) "media" else "media/${folder.value}",
            subtitle = "images and audio your effects can use",
            first = true,
            trailing = { FrostButton("Import", { picker.launch("*/*") }, variant = ButtonVariant.Secondary) },
        )
        if (folder.value.isNotEmpty()) {
            FrostRow(title = "..", onClick = { folder.value = folder.value.substringBeforeLast('/', "") })
        }
        entries.forEach { entry ->
            FrostRow(
                title = entry.name,
                value = if (entry.kind == MediaAssets.Kind.Folder) "folder" else CreatorSeals.formatBytes(entry.bytes),
                onClick = if (entry.kind == MediaAssets.Kind.Folder) {
                    { folder.value = entry.path }
                } else {
                    MediaAssetsPageExternalSyntheticLambda0(entry, menu, 0)
                },
            )
        }
        if (entries.isEmpty()) FrostRow(title = "No media here yet")
    }
    error.value?.let { Note(it) }

    (menu.value as? MediaAssets.Entry)?.let { entry ->
        val dismiss = { menu.value = null }
        // The chosen edit goes straight to pending: choosing closes this menu first.
        @Suppress("UNCHECKED_CAST")
        val edit = pending as MutableState<Any?>
        FrostSheet(onDismiss = dismiss, title = entry.name) {
            MenuRow(MenuItem("Rename", MediaAssetsPageExternalSyntheticLambda0(entry, edit, 2)), dismiss)
            MenuRow(MenuItem("Move", MediaAssetsPageExternalSyntheticLambda0(entry, edit, 3)), dismiss)
            MenuRow(MenuItem("Delete", MediaAssetsPageExternalSyntheticLambda0(entry, edit, 4), tone = MenuTone.Danger), dismiss)
        }
    }

    pending.value?.let { p ->
        val dismiss = { pending.value = null }
        when (p.first) {
            Verb.Delete -> CenterSheet(
                title = "Delete ${p.second.name}?",
                body = "Effects that use it show nothing in its place.",
                confirmLabel = "Delete",
                onConfirm = {
                    // Back from the delete on the main thread, where closing the sheet's dialog
                    // must run (on a device the scope is there already).
                    scope.launch(Dispatchers.Main.immediate) {
                        error.value = assets.delete(p.second.path).exceptionOrNull()?.message
                        pending.value = null
                        reload.value = reload.value + 1
                    }
                },
                onDismiss = dismiss,
                danger = true,
            )
            else -> {
                var text by remember(p) { mutableStateOf(if (p.first == Verb.Rename) p.second.name else folder.value) }
                val confirm = MediaAssetsPageExternalSyntheticLambda17(scope, assets, p, error, pending, reload, if (p.first == Verb.Rename) 0 else 1)
                FrostSheet(onDismiss = dismiss, title = if (p.first == Verb.Rename) "Rename" else "Move to folder") {
                    FrostInput(text, { text = it }, placeholder = if (p.first == Verb.Rename) "name" else "folder (empty for the top)")
                    SheetFooter(
                        leading = { FrostButton("Cancel", dismiss, variant = ButtonVariant.Ghost) },
                        trailing = { FrostButton("Save", { confirm(text) }, variant = ButtonVariant.Primary) },
                    )
                }
            }
        }
    }
}
