/*
 * Converts FfiShockKind to the integer ordinal plus one, always four bytes, and back again.
 */
package uniffi.drop_ffi

import java.nio.ByteBuffer

public object FfiConverterTypeFfiShockKind: FfiConverterRustBuffer<FfiShockKind> {
    override fun read(buf: ByteBuffer) = try {
        // Reading 0 gives index -1; the catch wraps that, and any value past the last constant, in
        // a RuntimeException.
        FfiShockKind.values()[buf.getInt() - 1]
    } catch (e: IndexOutOfBoundsException) {
        throw RuntimeException("invalid enum value, something is very wrong!!", e)
    }

    override fun allocationSize(value: FfiShockKind) = 4UL

    override fun write(value: FfiShockKind, buf: ByteBuffer) {
        buf.putInt(value.ordinal + 1)
    }
}
