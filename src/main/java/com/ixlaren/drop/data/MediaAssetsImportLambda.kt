/*
 * Copies a content-resolver document into an asset directory as a suspend block. The constructor
 * captures the target, source and entry metadata. invoke then picks a free file name, streams into
 * a temp file, moves it into place and builds the entry.
 */
package com.ixlaren.drop.data

import android.content.ContentResolver
import android.net.Uri

import java.io.File
import java.io.FileOutputStream
import java.io.IOException

import kotlinx.coroutines.CoroutineScope

/**
 * Copies the document at [uri] into [dir] under a free name (via a ".tmp" file that is moved into
 * place) and returns the new asset entry.
 */
class MediaAssetsImportLambda(dir: File, name: String, resolver: ContentResolver, uri: Uri, folder: String, kind: MediaAssets.Kind) : suspend (CoroutineScope) -> MediaAssets.Entry {
    lateinit var dir : File
    lateinit var name : String
    lateinit var resolver : ContentResolver
    lateinit var uri : Uri
    lateinit var folder : String
    lateinit var kind : MediaAssets.Kind
    init { this.dir = dir; this.name = name; this.resolver = resolver; this.uri = uri; this.folder = folder; this.kind = kind }
    override suspend fun invoke(p1: CoroutineScope): MediaAssets.Entry {
        return invokeSuspend(Result.success(Unit))
    }
    fun invokeSuspend(value: Result<Any?>): MediaAssets.Entry {
        // An empty folder makes the path the bare file name; folder "photos" gives "photos/" plus
        // the name.
        val folderPrefix = if (folder.isEmpty()) "" else "$folder/"
        value.getOrThrow()
        dir.mkdirs()
        var dest = File(dir, name)
        if (dest.exists()) {
            val base = name.substringBeforeLast('.', name)
            val ext = name.substringAfterLast('.', "")
            var n = 2
            // For "clip.mp4" this tries "clip (2).mp4", "clip (3).mp4" and so on; a name with no
            // dot, such as "notes", becomes "notes (2)". The search stops once n reaches 1000.
            while (dest.exists() && n < 1000) {
                val candidate = if (ext.isEmpty()) "$base ($n)" else "$base ($n).$ext"
                dest = File(dir, candidate)
                n++
            }
        }
        val temp = File(dir, dest.name + "." + "tmp")
        try {
            resolver.openInputStream(uri)?.use { input ->
                FileOutputStream(temp).use { output -> input.copyTo(output) }
            } ?: throw IOException("Could not open $uri")
            CreatorSeals.moveAtomically(temp, dest)
        } finally {
            // Runs whether the copy succeeds or throws, so a failed copy leaves no temp file
            // behind.
            temp.delete()
        }
        // bytes comes from the length of the moved file, not from the source stream.
        return MediaAssets.Entry(path = folderPrefix + dest.name, name = dest.name, kind = kind, bytes = dest.length())
    }
}
