/*
 * Converts a List<FfiKnownToy> to and from a byte buffer as a 4-byte count followed by each
 * element, encoded in list order by FfiConverterTypeFfiKnownToy.
 */
package uniffi.drop_ffi

import java.nio.ByteBuffer

object FfiConverterSequenceTypeFfiKnownToy: FfiConverterRustBuffer<List<FfiKnownToy>> {
    override fun read(buf: ByteBuffer): List<FfiKnownToy> {
        val len = buf.getInt()
        // A negative count makes the List constructor throw; otherwise elements are decoded in the
        // order write emitted them.
        return List<FfiKnownToy>(len) {
            FfiConverterTypeFfiKnownToy.read(buf)
        }
    }

    override fun allocationSize(value: List<FfiKnownToy>): ULong {
        val sizeForLength = 4UL
        val sizeForItems = value.map { FfiConverterTypeFfiKnownToy.allocationSize(it) }.sum()
        return sizeForLength + sizeForItems
    }

    override fun write(value: List<FfiKnownToy>, buf: ByteBuffer) {
        buf.putInt(value.size)
        value.iterator().forEach {
            FfiConverterTypeFfiKnownToy.write(it, buf)
        }
    }
}
