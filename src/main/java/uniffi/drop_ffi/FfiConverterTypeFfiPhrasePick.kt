/*
 * Stores an FfiPhrasePick as its ordinal plus one in four bytes, so the order of the constants
 * fixes each wire value.
 */
package uniffi.drop_ffi

import java.nio.ByteBuffer

public object FfiConverterTypeFfiPhrasePick: FfiConverterRustBuffer<FfiPhrasePick> {
    override fun read(buf: ByteBuffer) = try {
        // Out-of-range integers, including 0, raise an index error that is rethrown below.
        FfiPhrasePick.values()[buf.getInt() - 1]
    } catch (e: IndexOutOfBoundsException) {
        throw RuntimeException("invalid enum value, something is very wrong!!", e)
    }

    override fun allocationSize(value: FfiPhrasePick) = 4UL

    override fun write(value: FfiPhrasePick, buf: ByteBuffer) {
        buf.putInt(value.ordinal + 1)
    }
}
