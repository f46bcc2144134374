package com.ixlaren.drop.toys

/**
 * The poll's stop timers: when live output started going unwatched (zza), when others started
 * driving without a usable link (zzb), and the pause state last seen (zzc).
 */
internal class ToyStopGuard {
    var zza: Any? = null
    var zzb: Any? = null
    var zzc: Boolean = false
}
