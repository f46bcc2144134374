/*
 * Maps FfiToyKind to a one-based Int tag: write stores ordinal plus one, and read subtracts one to
 * index values(), so ordinal 0 is sent as 1.
 */
package uniffi.drop_ffi

import java.nio.ByteBuffer

public object FfiConverterTypeFfiToyKind: FfiConverterRustBuffer<FfiToyKind> {
    override fun read(buf: ByteBuffer) = try {
        // A tag of 0, or one greater than the entry count, gives an out-of-range index, which is
        // rethrown as a RuntimeException.
        FfiToyKind.values()[buf.getInt() - 1]
    } catch (e: IndexOutOfBoundsException) {
        throw RuntimeException("invalid enum value, something is very wrong!!", e)
    }

    override fun allocationSize(value: FfiToyKind) = 4UL

    override fun write(value: FfiToyKind, buf: ByteBuffer) {
        buf.putInt(value.ordinal + 1)
    }
}
