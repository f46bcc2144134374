package com.ixlaren.drop.online

/** Console snapshot: listener count, sync flag, members and manual triggers. */
data class ConsoleBody(
    val listeners: Int,
    val syncAll: Boolean,
    val members: List<ConsoleMember>,
    val manual: List<ConsoleTrigger>,
)
