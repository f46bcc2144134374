/*
 * Writes an FfiScope as its ordinal plus one in four bytes, and reads it back by indexing
 * values().
 */
package uniffi.drop_ffi

import java.nio.ByteBuffer

public object FfiConverterTypeFfiScope: FfiConverterRustBuffer<FfiScope> {
    override fun read(buf: ByteBuffer) = try {
        // An integer such as 0, or one past the last constant, raises the exception handled below.
        FfiScope.values()[buf.getInt() - 1]
    } catch (e: IndexOutOfBoundsException) {
        throw RuntimeException("invalid enum value, something is very wrong!!", e)
    }

    override fun allocationSize(value: FfiScope) = 4UL

    override fun write(value: FfiScope, buf: ByteBuffer) {
        buf.putInt(value.ordinal + 1)
    }
}
