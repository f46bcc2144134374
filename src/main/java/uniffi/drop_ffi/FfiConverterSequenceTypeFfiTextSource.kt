/*
 * Converts a List<FfiTextSource> to and from a byte buffer, writing the Int count before the
 * elements and reading it back to know how many to decode.
 */
package uniffi.drop_ffi

import java.nio.ByteBuffer

object FfiConverterSequenceTypeFfiTextSource: FfiConverterRustBuffer<List<FfiTextSource>> {
    override fun read(buf: ByteBuffer): List<FfiTextSource> {
        val len = buf.getInt()
        return List<FfiTextSource>(len) {
            FfiConverterTypeFfiTextSource.read(buf)
        }
    }

    override fun allocationSize(value: List<FfiTextSource>): ULong {
        val sizeForLength = 4UL
        val sizeForItems = value.map { FfiConverterTypeFfiTextSource.allocationSize(it) }.sum()
        return sizeForLength + sizeForItems
    }

    override fun write(value: List<FfiTextSource>, buf: ByteBuffer) {
        // value.size is written as a signed Int, matching the getInt that read uses for the count.
        buf.putInt(value.size)
        value.iterator().forEach {
            FfiConverterTypeFfiTextSource.write(it, buf)
        }
    }
}
