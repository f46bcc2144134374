package com.ixlaren.drop.online.control

/** Who a remote call came from, as read from its `source` object. */
sealed interface CallSource {
    /** A friend; [owner] is null when the source named no viewer or control session. */
    data class Friend(val owner: ControlOwner?) : CallSource

    /** A first-party API key. */
    data object Api : CallSource

    /** A control session of [audience]; [dom] marks a dom among friends. */
    data class Control(val owner: ControlOwner, val audience: String, val dom: Boolean) : CallSource

    data object Other : CallSource
}
