package com.ixlaren.drop.online.control

/** How long a pause of control lasts; [PowerOff] runs to the next midnight or a reboot. */
enum class PauseSpan(val label: String, val logWord: String) {
    Minutes15("15 min", "15 min"),
    Hour("1 hour", "1 hour"),
    Day("24 hours", "24 hours"),
    PowerOff("Until power off", "until power off"),
}
