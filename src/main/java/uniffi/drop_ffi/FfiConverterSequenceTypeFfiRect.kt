/*
 * Encodes a List<FfiRect> as an Int count plus each element via FfiConverterTypeFfiRect, and
 * decodes that layout back.
 */
package uniffi.drop_ffi

import java.nio.ByteBuffer

object FfiConverterSequenceTypeFfiRect: FfiConverterRustBuffer<List<FfiRect>> {
    override fun read(buf: ByteBuffer): List<FfiRect> {
        val len = buf.getInt()
        return List<FfiRect>(len) {
            FfiConverterTypeFfiRect.read(buf)
        }
    }

    override fun allocationSize(value: List<FfiRect>): ULong {
        val sizeForLength = 4UL
        val sizeForItems = value.map { FfiConverterTypeFfiRect.allocationSize(it) }.sum()
        return sizeForLength + sizeForItems
    }

    override fun write(value: List<FfiRect>, buf: ByteBuffer) {
        // The count must come before the elements because read takes its first Int as the number
        // of items to decode.
        buf.putInt(value.size)
        value.iterator().forEach {
            FfiConverterTypeFfiRect.write(it, buf)
        }
    }
}
