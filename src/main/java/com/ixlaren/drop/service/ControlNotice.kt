package com.ixlaren.drop.service

/** The session notification's line about who holds control. */
object ControlNotice {
    /** The viewers' names, or null while nobody holds control. */
    fun whoHasControl(viewers: List<String>): String? = viewers.takeIf { it.isNotEmpty() }?.joinToString()
}
