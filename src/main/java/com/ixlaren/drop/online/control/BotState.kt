package com.ixlaren.drop.online.control

/** The account's managed Discord bot in one server: in it, or not. */
enum class BotState { Absent, Present }
