/*
 * Encodes FfiRetry as a four-byte integer equal to its ordinal plus one; read reverses the
 * mapping.
 */
package uniffi.drop_ffi

import java.nio.ByteBuffer

public object FfiConverterTypeFfiRetry: FfiConverterRustBuffer<FfiRetry> {
    override fun read(buf: ByteBuffer) = try {
        // Subtracting one restores the zero-based index; any value outside 1 to the constant count
        // fails.
        FfiRetry.values()[buf.getInt() - 1]
    } catch (e: IndexOutOfBoundsException) {
        throw RuntimeException("invalid enum value, something is very wrong!!", e)
    }

    override fun allocationSize(value: FfiRetry) = 4UL

    override fun write(value: FfiRetry, buf: ByteBuffer) {
        buf.putInt(value.ordinal + 1)
    }
}
