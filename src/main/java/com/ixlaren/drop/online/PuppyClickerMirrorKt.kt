@file:JvmName("PuppyClickerMirrorKt")

package com.ixlaren.drop.online

/** The PuppyClicker mirror derived on read from the online state. */
val OnlineStore.OnlineState.puppyclicker: PuppyClickerMirror
    get() = PuppyClickerMirror(
        level = puppyclickerLevel,
        pausedUntil = controlPausedUntil,
        linked = puppyclickerLinked,
        name = puppyclickerName,
    )
