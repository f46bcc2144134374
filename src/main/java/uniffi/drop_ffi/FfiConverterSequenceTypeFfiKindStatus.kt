/*
 * Encodes a List<FfiKindStatus> as an Int count, then each status through
 * FfiConverterTypeFfiKindStatus, and read, allocationSize and write all follow that same layout.
 */
package uniffi.drop_ffi

import java.nio.ByteBuffer

object FfiConverterSequenceTypeFfiKindStatus: FfiConverterRustBuffer<List<FfiKindStatus>> {
    override fun read(buf: ByteBuffer): List<FfiKindStatus> {
        val len = buf.getInt()
        return List<FfiKindStatus>(len) {
            FfiConverterTypeFfiKindStatus.read(buf)
        }
    }

    override fun allocationSize(value: List<FfiKindStatus>): ULong {
        val sizeForLength = 4UL
        // This is the 4 count bytes plus the summed sizes of the statuses, so three statuses of 3
        // bytes each give 4 + 9 = 13.
        val sizeForItems = value.map { FfiConverterTypeFfiKindStatus.allocationSize(it) }.sum()
        return sizeForLength + sizeForItems
    }

    override fun write(value: List<FfiKindStatus>, buf: ByteBuffer) {
        buf.putInt(value.size)
        value.iterator().forEach {
            FfiConverterTypeFfiKindStatus.write(it, buf)
        }
    }
}
