/*
 * Native struct mapping that holds a Long handle and a nullable free callback, laid out in the
 * order FieldOrder gives.
 */
package uniffi.drop_ffi

import com.sun.jna.Structure

/**
 * Struct layout for a foreign future
 * @suppress
 */
@Structure.FieldOrder("handle", "free")
open class UniffiForeignFuture(
    @JvmField var handle: Long = 0.toLong(),
    @JvmField var free: UniffiForeignFutureFree? = null,
) : Structure() {
    internal fun uniffiSetValue(other: UniffiForeignFuture) {
        handle = other.handle
        free = other.free
    }

    /**
     * By-value variant that JNA passes as struct contents, not a pointer.
     */
    class UniffiByValue(
        handle: Long = 0.toLong(),
        free: UniffiForeignFutureFree? = null,
    ): UniffiForeignFuture(handle, free), Structure.ByValue
}
