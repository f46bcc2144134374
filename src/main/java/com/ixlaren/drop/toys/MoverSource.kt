package com.ixlaren.drop.toys

/** Where a toy mover comes from; the order matches the engine's FfiMoverSource. */
enum class MoverSource { You, Friend, Link, Discord, PuppyClicker }
