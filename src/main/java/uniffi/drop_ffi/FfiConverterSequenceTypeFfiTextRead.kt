/*
 * Carries a List<FfiTextRead> across a byte buffer: an Int count comes first, then each element is
 * encoded or decoded by FfiConverterTypeFfiTextRead.
 */
package uniffi.drop_ffi

import java.nio.ByteBuffer

object FfiConverterSequenceTypeFfiTextRead: FfiConverterRustBuffer<List<FfiTextRead>> {
    override fun read(buf: ByteBuffer): List<FfiTextRead> {
        val len = buf.getInt()
        return List<FfiTextRead>(len) {
            FfiConverterTypeFfiTextRead.read(buf)
        }
    }

    override fun allocationSize(value: List<FfiTextRead>): ULong {
        val sizeForLength = 4UL
        // Each element's size is asked for separately, so elements of differing sizes are summed
        // exactly.
        val sizeForItems = value.map { FfiConverterTypeFfiTextRead.allocationSize(it) }.sum()
        return sizeForLength + sizeForItems
    }

    override fun write(value: List<FfiTextRead>, buf: ByteBuffer) {
        buf.putInt(value.size)
        value.iterator().forEach {
            FfiConverterTypeFfiTextRead.write(it, buf)
        }
    }
}
