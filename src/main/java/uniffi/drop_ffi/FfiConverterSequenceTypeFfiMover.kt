/*
 * Moves a List<FfiMover> through a byte buffer: write emits the Int size and then each element via
 * FfiConverterTypeFfiMover, and read reverses that in the same order.
 */
package uniffi.drop_ffi

import java.nio.ByteBuffer

object FfiConverterSequenceTypeFfiMover: FfiConverterRustBuffer<List<FfiMover>> {
    override fun read(buf: ByteBuffer): List<FfiMover> {
        val len = buf.getInt()
        return List<FfiMover>(len) {
            FfiConverterTypeFfiMover.read(buf)
        }
    }

    override fun allocationSize(value: List<FfiMover>): ULong {
        val sizeForLength = 4UL
        // If two elements report 8 and 12 bytes, the result is 4 + 8 + 12 = 24.
        val sizeForItems = value.map { FfiConverterTypeFfiMover.allocationSize(it) }.sum()
        return sizeForLength + sizeForItems
    }

    override fun write(value: List<FfiMover>, buf: ByteBuffer) {
        buf.putInt(value.size)
        value.iterator().forEach {
            FfiConverterTypeFfiMover.write(it, buf)
        }
    }
}
