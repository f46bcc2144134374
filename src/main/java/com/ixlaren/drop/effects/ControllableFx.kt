package com.ixlaren.drop.effects

import com.ixlaren.drop.core.data.SettingsRepository
import com.ixlaren.drop.core.model.FilterSpec

/**
 * Which image effects can be turned on/off remotely.
 */
object ControllableFx {
    /** Types that are never remote-controllable. */
    val NOT_REMOTE_TYPES = setOf("clear", "strobe_clear", "web_browser")

    /** True unless [type] is text-only or listed in [NOT_REMOTE_TYPES]. */
    fun capable(type: String) = type !in FilterSpec.textOnlyTypes && type !in NOT_REMOTE_TYPES

    /** The types named in the comma-separated `controlExcludedFx` setting. */
    fun excluded(settings: SettingsRepository.Settings): Set<String> =
        settings.controlExcludedFx.split(',').map { it.trim() }.filter { it.isNotEmpty() }.toSet()
}
