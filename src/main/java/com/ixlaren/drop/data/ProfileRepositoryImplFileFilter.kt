package com.ixlaren.drop.data

import java.io.File
import java.io.FileFilter

/**
 * Accepts regular files; kinds 0, 2 and the rest also require the subcontrol,
 * effect or profile extension, kind 1 takes any file.
 */
class ProfileRepositoryImplFileFilter(
    private val arity: Int,
) : FileFilter {
    /**
     * Directories never pass. Suffix checks are case-sensitive, so "a.DROPEFFECT" is rejected.
     */
    override fun accept(file: File): Boolean {
        return when (arity) {
            0 -> file.isFile && file.name.endsWith(".subcontrol")
            1 -> file.isFile
            2 -> file.isFile && file.name.endsWith(".dropeffect")
            else -> file.isFile && file.name.endsWith(".dropprofile")
        }
    }
}
