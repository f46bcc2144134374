package com.ixlaren.drop.toys

import android.Manifest

internal object ToyText {
    // Runtime permissions needed to scan for and connect to nearby toys.
    val NEARBY = arrayOf(
        Manifest.permission.BLUETOOTH_SCAN,
        Manifest.permission.BLUETOOTH_CONNECT,
    )

    // Notification text. While any kind has toys with a known battery level,
    // lists one level per kind, followed by the name of the last mover among
    // the kinds that are live at or above their floor. Otherwise lists the
    // connected toys' names, or "Reconnecting" when there are none.
    fun body(s: ToySnapshot): String {
        // A level of 0 counts as unknown, so such kinds stay out of the level list.
        val burnedOut =
            s.kinds.filter { it.toys > 0 && it.level > 0 }
        if (burnedOut.isNotEmpty()) {
            val levels = burnedOut.joinToString(" · ") { "${it.kind.label} ${it.level}%" }
            // This takes the last mover of the first qualifying kind in list order. Kinds whose
            // live count is below their floor are skipped.
            val mover = burnedOut
                .filter { it.live > 0 && it.live >= it.floor }
                .firstNotNullOfOrNull { it.last }
                ?.name
            // An empty name leaves the levels without a trailing separator.
            return if (mover.isNullOrEmpty()) levels else "$levels · $mover"
        }
        return s.connected.map { it.name }.ifEmpty { listOf("Reconnecting") }.joinToString(", ")
    }
}
