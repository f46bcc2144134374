package com.ixlaren.drop.data

import java.io.File

/**
 * Used by [MediaAssets.folders]: mode 0 keeps sub-directories of the asset root, any other mode
 * maps a file to its root-relative path with '/' separators.
 */
class MediaAssetsFolderLambda(private val assets: MediaAssets, private val mode: Int) : (File) -> Any {
    override fun invoke(file: File): Any = when (mode) {
        // The asset root itself is excluded, so only its sub-directories pass; plain files give
        // false.
        0 -> file.isDirectory && file != assets.root
        else -> file.relativeTo(assets.root).invariantSeparatorsPath
    }
}
