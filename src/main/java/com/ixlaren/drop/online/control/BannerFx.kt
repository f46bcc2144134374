/*
 * Records which owner a banner effect belongs to and the span from its start time to its end time.
 */
package com.ixlaren.drop.online.control

data class BannerFx(
    val owner: ControlOwner,
    val startedMs: Long,
    val endsMs: Long,
)
