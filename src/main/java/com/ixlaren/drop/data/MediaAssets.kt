package com.ixlaren.drop.data

import android.content.ContentResolver
import android.net.Uri
import android.provider.OpenableColumns

import java.io.File
import java.io.IOException

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The user's media (images and audio) under [root], in folders of any depth. Paths are
 * root-relative with '/' separators.
 */
class MediaAssets(
    val root: File,
    private val resolver: ContentResolver,
    private val dispatcher: CoroutineDispatcher = Dispatchers.IO,
) {
    enum class Kind { Audio, Image, Folder }

    /** One file or folder; [bytes] is 0 for a folder. */
    data class Entry(val path: String, val name: String, val kind: Kind, val bytes: Long)

    /** Every folder below the root, as root-relative paths. */
    suspend fun folders(): List<String> = withContext(dispatcher) {
        root.walkTopDown()
            .filter { MediaAssetsFolderLambda(this@MediaAssets, 0)(it) as Boolean }
            .map { MediaAssetsFolderLambda(this@MediaAssets, 1)(it) as String }
            .sorted()
            .toList()
    }

    /** The folders and media files in [folder] ("" for the root): folders first, then by name. */
    suspend fun list(folder: String = ""): List<Entry> = withContext(dispatcher) {
        val prefix = if (folder.isEmpty()) "" else "$folder/"
        File(root, folder).listFiles().orEmpty().mapNotNull { file ->
            val kind = if (file.isDirectory) Kind.Folder else CreatorSeals.kindOf(file.name) ?: return@mapNotNull null
            Entry(prefix + file.name, file.name, kind, if (file.isFile) file.length() else 0L)
        }.sortedWith(
            compareBy(
                { CreatorSealsLambda(4)(it) as Boolean },
                { CreatorSealsLambda(5)(it) as String },
            ),
        )
    }

    /** Copies the image or audio file at [uri] into [folder] under its own (sanitized) name. */
    suspend fun import(uri: Uri, folder: String = ""): Result<Entry> = runCatching {
        val name = CreatorSeals.sanitizeFileName(displayName(uri)).ifEmpty { "media" }
        val kind = CreatorSeals.kindOf(name) ?: throw IOException("\"$name\" is not an image or audio file")
        withContext(dispatcher) {
            MediaAssetsImportLambda(File(root, folder), name, resolver, uri, folder, kind).invoke(this)
        }
    }

    /** Gives the entry at [path] the name [name], in the same folder. */
    suspend fun rename(path: String, name: String): Result<Unit> = runCatching {
        val from = File(root, path)
        val clean = CreatorSeals.sanitizeFileName(name)
        require(clean.isNotEmpty()) { "Name is empty" }
        relocate(from, File(from.parentFile, clean))
    }

    /** Moves the entry at [path] into [folder] ("" for the root). */
    suspend fun move(path: String, folder: String): Result<Unit> = runCatching {
        val from = File(root, path)
        relocate(from, File(File(root, folder), from.name))
    }

    /** Deletes the entry at [path], a folder with everything in it. */
    suspend fun delete(path: String): Result<Unit> = runCatching {
        withContext(dispatcher) {
            if (!File(root, path).deleteRecursively()) throw IOException("Could not delete $path")
        }
    }

    private suspend fun relocate(from: File, to: File) = withContext(dispatcher) {
        if (!from.exists()) throw IOException("${from.name} is gone")
        if (to.exists()) throw IOException("${to.name} already exists")
        to.parentFile?.mkdirs()
        CreatorSeals.moveAtomically(from, to)
    }

    /** The document's display name, or the last segment of its path. */
    private suspend fun displayName(uri: Uri): String = withContext(dispatcher) {
        resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { c ->
            if (c.moveToFirst()) c.getString(0) else null
        } ?: uri.lastPathSegment.orEmpty()
    }

    companion object {
        val AUDIO_EXT = setOf("mp3", "ogg", "wav", "m4a", "aac", "flac", "opus")
        val IMAGE_EXT = setOf("png", "jpg", "jpeg", "gif", "webp", "bmp")
    }
}
