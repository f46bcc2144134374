/*
 * Produces an updated copy of a SettingsRepository.Settings value in which one field, chosen by
 * the constructor's integer, is replaced by a second argument. The object acts as a two-argument
 * function: invoke takes the current settings and the new value, casts both, and returns the
 * result of copy with every other field carried over. Codes 0 through 17 and the fallback call
 * copy inline, while codes 18 through 28 pass the cast values to private helpers that each set one
 * field. invoke only reads classId and does nothing besides building the copy, so one instance can
 * be invoked any number of times.
 */
package com.ixlaren.drop.data

import com.ixlaren.drop.core.data.SettingsRepository
import kotlin.jvm.functions.Function2

/** Settings updater: [classId] selects which single setting is replaced by the given value. */
class SettingsRepositoryImplLambda(private val classId: Int): Function2<Any, Any, Any> {

    /**
     * Both parameters are typed Any, so types are checked only at run time. receiver must be a
     * SettingsRepository.Settings and arg1 must be exactly the type the chosen branch casts to, or
     * the cast throws ClassCastException.
     */
    override fun invoke(
        receiver: Any,
        arg1: Any
    ): Any {
        // A given instance always takes the same branch because classId never changes. For
        // example, classId 9 with arg1 8080 returns a copy whose clipboardPort is 8080 and whose
        // other fields equal the receiver's.
        when(classId) {

            0 -> {
                // copy builds a new object and leaves the receiver as it was, so a caller that
                // ignores the return value records no change.
                return (receiver as SettingsRepository.Settings).copy(deviceName = arg1 as String)
            }

            1 -> {
                return (receiver as SettingsRepository.Settings).copy(snapshotEnabled = arg1 as Boolean)
            }

            2 -> {
                return (receiver as SettingsRepository.Settings).copy(shareEncryptionEnabled = arg1 as Boolean)
            }

            3 -> {
                return (receiver as SettingsRepository.Settings).copy(pairedDeviceName = arg1 as String)
            }

            4 -> {
                return (receiver as SettingsRepository.Settings).copy(lastImportAt = arg1 as Long)
            }

            5 -> {
                return (receiver as SettingsRepository.Settings).copy(lastAppliedSnapshotSourceId = arg1 as String)
            }

            6 -> {
                return (receiver as SettingsRepository.Settings).copy(notificationMirroringEnabled = arg1 as Boolean)
            }

            7 -> {
                return (receiver as SettingsRepository.Settings).copy(discoveredHostDeviceId = arg1 as String)
            }

            8 -> {
                // Int fields need a boxed Int here. Passing a Long such as 8080L fails the cast
                // even though the number fits in an Int.
                return (receiver as SettingsRepository.Settings).copy(discoveredHostPort = arg1 as Int)
            }

            9 -> {
                return (receiver as SettingsRepository.Settings).copy(clipboardPort = arg1 as Int)
            }

            10 -> {
                return (receiver as SettingsRepository.Settings).copy(googleDriveSourceId = arg1 as Int)
            }

            11 -> {
                return (receiver as SettingsRepository.Settings).copy(lastSyncAt = arg1 as String)
            }

            12 -> {
                return (receiver as SettingsRepository.Settings).copy(networkPort = arg1 as Int)
            }

            13 -> {
                return (receiver as SettingsRepository.Settings).copy(adbPairingHost = arg1 as String)
            }

            14 -> {
                return (receiver as SettingsRepository.Settings).copy(autoConnectPort = arg1 as Int)
            }

            15 -> {
                return (receiver as SettingsRepository.Settings).copy(networkEnabled = arg1 as Boolean)
            }

            16 -> {
                return (receiver as SettingsRepository.Settings).copy(adbEnabled = arg1 as Boolean)
            }

            17 -> {
                return (receiver as SettingsRepository.Settings).copy(networkPairingApproved = arg1 as Boolean)
            }

            18 -> {
                // From here through code 28, the cast happens in this method and the private
                // helper only performs the copy.
                return copyWithBooleanA(receiver as SettingsRepository.Settings, arg1 as Boolean)
            }

            19 -> {
                return copyWithBooleanB(receiver as SettingsRepository.Settings, arg1 as Boolean)
            }

            20 -> {
                return copyWithLongA(receiver as SettingsRepository.Settings, arg1 as Long)
            }

            21 -> {
                return copyWithStringA(receiver as SettingsRepository.Settings, arg1 as String)
            }

            22 -> {
                return copyWithIntA(receiver as SettingsRepository.Settings, arg1 as Int)
            }

            23 -> {
                return copyWithIntB(receiver as SettingsRepository.Settings, arg1 as Int)
            }

            24 -> {
                return copyWithIntC(receiver as SettingsRepository.Settings, arg1 as Int)
            }

            25 -> {
                // Requires a Float. A Double such as 720.0 fails the cast even though the value is
                // in range.
                return copyWithFloatA(receiver as SettingsRepository.Settings, arg1 as Float)
            }

            26 -> {
                return copyWithStringB(receiver as SettingsRepository.Settings, arg1 as String)
            }

            27 -> {
                return copyWithStringC(receiver as SettingsRepository.Settings, arg1 as String)
            }

            28 -> {
                return copyWithIntD(receiver as SettingsRepository.Settings, arg1 as Int)
            }

            else -> {
                // Any classId not listed above reaches this branch, including negative values and
                // anything above 28. An out-of-range code therefore updates lastExportAt instead
                // of failing, as long as arg1 is a Long.
                return (receiver as SettingsRepository.Settings).copy(lastExportAt = arg1 as Long)
            }
        }
    }

    /**
     * Each helper below sets one field and is called only from its matching branch in invoke.
     * Changing which code calls which helper changes the field that classId writes for every
     * caller.
     */
    private fun copyWithIntD(
        receiver: SettingsRepository.Settings,
        arg1: Int
    ): SettingsRepository.Settings = receiver.copy(autoConnectTimeoutMs = arg1)

    private fun copyWithStringC(
        receiver: SettingsRepository.Settings,
        arg1: String
    ): SettingsRepository.Settings = receiver.copy(lastConnectedDeviceName = arg1)

    private fun copyWithStringB(
        receiver: SettingsRepository.Settings,
        arg1: String
    ): SettingsRepository.Settings = receiver.copy(lastConnectedDeviceId = arg1)

    /**
     * Reached only through classId 25.
     */
    private fun copyWithFloatA(
        receiver: SettingsRepository.Settings,
        arg1: Float
    ): SettingsRepository.Settings = receiver.copy(lastSuccessfulLaunchWindowHeightDp = arg1)

    private fun copyWithIntC(
        receiver: SettingsRepository.Settings,
        arg1: Int
    ): SettingsRepository.Settings = receiver.copy(lastSuccessfulLaunchWindowY = arg1)

    private fun copyWithIntB(
        receiver: SettingsRepository.Settings,
        arg1: Int
    ): SettingsRepository.Settings = receiver.copy(autoConnectDeviceId = arg1)

    private fun copyWithIntA(
        receiver: SettingsRepository.Settings,
        arg1: Int
    ): SettingsRepository.Settings = receiver.copy(networkPairingCode = arg1)

    private fun copyWithStringA(
        receiver: SettingsRepository.Settings,
        arg1: String
    ): SettingsRepository.Settings = receiver.copy(adbAuthPublicKey = arg1)

    private fun copyWithLongA(
        receiver: SettingsRepository.Settings,
        arg1: Long
    ): SettingsRepository.Settings = receiver.copy(lastSuccessfulLaunchAt = arg1)

    private fun copyWithBooleanB(
        receiver: SettingsRepository.Settings,
        arg1: Boolean
    ): SettingsRepository.Settings = receiver.copy(lastSuccessfulLaunchIsDarkMode = arg1)

    /**
     * Reached only through classId 18, the first code handled by a helper.
     */
    private fun copyWithBooleanA(
        receiver: SettingsRepository.Settings,
        arg1: Boolean
    ): SettingsRepository.Settings = receiver.copy(snapshotAutoRestore = arg1)
}
