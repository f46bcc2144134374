package com.ixlaren.drop.online.control

/** A Discord command group; [key] is its name on the wire. Declaration order is patch order. */
enum class DiscordCommand(val key: String) {
    MESSAGE("message"),
    FLASH("flash"),
    BLIND("blind"),
    SPIRAL("spiral"),
    WRITE_LINES("write_lines"),
    TOYS("toys"),
    SHOCK("shock"),
    TYPE_TO_UNLOCK("type_to_unlock"),
    TRIGGERS("triggers"),
}
