/*
 * Encodes FfiMoverSource as a four-byte integer one greater than its ordinal.
 */
package uniffi.drop_ffi

import java.nio.ByteBuffer

public object FfiConverterTypeFfiMoverSource: FfiConverterRustBuffer<FfiMoverSource> {
    override fun read(buf: ByteBuffer) = try {
        // Wire value 1 selects the first constant; 0 gives index -1, which the catch turns into a
        // RuntimeException.
        FfiMoverSource.values()[buf.getInt() - 1]
    } catch (e: IndexOutOfBoundsException) {
        throw RuntimeException("invalid enum value, something is very wrong!!", e)
    }

    override fun allocationSize(value: FfiMoverSource) = 4UL

    override fun write(value: FfiMoverSource, buf: ByteBuffer) {
        buf.putInt(value.ordinal + 1)
    }
}
