/*
 * Reads and writes a List<FfiRegionRefresh> as a 4-byte count followed by each element, with
 * FfiConverterTypeFfiRegionRefresh handling every individual item.
 */
package uniffi.drop_ffi

import java.nio.ByteBuffer

object FfiConverterSequenceTypeFfiRegionRefresh: FfiConverterRustBuffer<List<FfiRegionRefresh>> {
    override fun read(buf: ByteBuffer): List<FfiRegionRefresh> {
        val len = buf.getInt()
        return List<FfiRegionRefresh>(len) {
            FfiConverterTypeFfiRegionRefresh.read(buf)
        }
    }

    override fun allocationSize(value: List<FfiRegionRefresh>): ULong {
        // These 4 bytes cover the Int count, so an empty list sizes to exactly 4 and is written as
        // a lone zero.
        val sizeForLength = 4UL
        val sizeForItems = value.map { FfiConverterTypeFfiRegionRefresh.allocationSize(it) }.sum()
        return sizeForLength + sizeForItems
    }

    override fun write(value: List<FfiRegionRefresh>, buf: ByteBuffer) {
        buf.putInt(value.size)
        value.iterator().forEach {
            FfiConverterTypeFfiRegionRefresh.write(it, buf)
        }
    }
}
