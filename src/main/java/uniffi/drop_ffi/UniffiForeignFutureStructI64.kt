/*
 * Maps a native struct of a Long result plus call status; uniffiSetValue copies a whole instance
 * in and UniffiByValue is the by-value form.
 */
package uniffi.drop_ffi

import com.sun.jna.Structure

/**
 * Callback return struct of the specified record type
 * @suppress
 */
@Structure.FieldOrder("returnValue", "callStatus")
open class UniffiForeignFutureStructI64(
    @JvmField var returnValue: Long = 0.toLong(),
    @JvmField var callStatus: UniffiRustCallStatus.ByValue = UniffiRustCallStatus.ByValue(),
) : Structure() {
    /**
     * Copies the Long by value and the callStatus reference, leaving other unchanged.
     */
    internal fun uniffiSetValue(other: UniffiForeignFutureStructI64) {
        returnValue = other.returnValue
        callStatus = other.callStatus
    }

    class UniffiByValue(
        returnValue: Long = 0.toLong(),
        callStatus: UniffiRustCallStatus.ByValue = UniffiRustCallStatus.ByValue(),
    ): UniffiForeignFutureStructI64(returnValue, callStatus), Structure.ByValue
}
