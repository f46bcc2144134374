package com.ixlaren.drop.online.control

/** What a control command needs the audience's level to allow. */
enum class Need { Triggers, Full, Images }
