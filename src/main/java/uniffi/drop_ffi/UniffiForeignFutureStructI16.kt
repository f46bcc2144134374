/*
 * Native struct pairing a Short result with a call status; FieldOrder keeps returnValue first,
 * matching the native layout.
 */
package uniffi.drop_ffi

import com.sun.jna.Structure

/**
 * Callback return struct of the specified record type
 * @suppress
 */
@Structure.FieldOrder("returnValue", "callStatus")
open class UniffiForeignFutureStructI16(
    @JvmField var returnValue: Short = 0.toShort(),
    @JvmField var callStatus: UniffiRustCallStatus.ByValue = UniffiRustCallStatus.ByValue(),
) : Structure() {
    /**
     * Assigns fields only; callStatus is shared with other by reference, so later changes to it
     * show in both.
     */
    internal fun uniffiSetValue(other: UniffiForeignFutureStructI16) {
        returnValue = other.returnValue
        callStatus = other.callStatus
    }

    class UniffiByValue(
        returnValue: Short = 0.toShort(),
        callStatus: UniffiRustCallStatus.ByValue = UniffiRustCallStatus.ByValue(),
    ): UniffiForeignFutureStructI16(returnValue, callStatus), Structure.ByValue
}
