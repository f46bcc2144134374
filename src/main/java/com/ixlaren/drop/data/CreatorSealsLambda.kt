/*
 * One function object stands in for many single-argument lambdas and picks its body by the classId
 * it was built with. Each branch casts its argument to the type it expects, so a wrong argument
 * throws ClassCastException rather than returning null. Results come back as Any?, so callers must
 * cast them. Branches 9 and 10 give the same keys sortedForList orders bundles by.
 */
package com.ixlaren.drop.data

import com.ixlaren.drop.core.data.SettingsRepository
import com.ixlaren.drop.core.data.UnreadableProfile
import com.ixlaren.drop.core.model.DoStep
import com.ixlaren.drop.core.model.ProfileBundle
import java.io.File

/** Shared single-argument functions, picked by [classId]. */
class CreatorSealsLambda(val classId: Int) : (Any?) -> Any? {
    override fun invoke(o: Any?): Any? = when (classId) {
        // Does the same as the default CreatorSeals.check. Returns null when verifyCreatorSeal
        // gives null.
        0 -> uniffi.drop_ffi.verifyCreatorSeal(o as String)?.let { CreatorUnlock(it.creatorId, it.creator) }
        // Lazy. Looks only at the list's top-level If steps and joins their of lists, skipping
        // every other step.
        1 -> (o as List<*>).asSequence().filterIsInstance<DoStep.If>().flatMap { it.of }
        2 -> (o as DoStep.If).of
        3 -> o
        4 -> (o as MediaAssets.Entry).kind != MediaAssets.Kind.Folder
        5 -> (o as MediaAssets.Entry).name.lowercase()
        6 -> (o as File).isFile
        7 -> (o as UnreadableProfile).title.lowercase()
        8 -> (o as UnreadableProfile).id
        9 -> (o as ProfileBundle).meta.displayTitle().lowercase()
        10 -> (o as ProfileBundle).meta.id
        // Ignores its argument and builds fresh default Settings.
        11 -> SettingsRepository.Settings()
        12 -> (o as SettingsRepository.Settings).onboardingDone
        13 -> (o as SettingsRepository.Settings).blinkCamera
        14 -> (o as SettingsRepository.Settings).blinkSensitivity
        15 -> (o as SettingsRepository.Settings).openShockApiServer
        16 -> (o as SettingsRepository.Settings).openShockRetriggerMs
        17 -> (o as SettingsRepository.Settings).intifaceEnabled
        18 -> (o as SettingsRepository.Settings).intifaceUrl
        19 -> (o as SettingsRepository.Settings).toysKnown
        20 -> (o as SettingsRepository.Settings).toysCapVibrate
        21 -> (o as SettingsRepository.Settings).toysCapThrust
        22 -> (o as SettingsRepository.Settings).heartRateEnabled
        23 -> (o as SettingsRepository.Settings).audioOutEnabled
        24 -> (o as SettingsRepository.Settings).toysCapRotate
        25 -> (o as SettingsRepository.Settings).toysCapSqueeze
        26 -> (o as SettingsRepository.Settings).toysCapShock
        27 -> (o as SettingsRepository.Settings).toysCapShockMs
        // Any classId above 28 or below 0 lands here.
        28 -> (o as SettingsRepository.Settings).chasterToken
        else -> (o as SettingsRepository.Settings).chasterForfeitHours
    }
}
