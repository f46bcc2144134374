/*
 * Maps List<FfiDynamicsPose> to a count-prefixed byte sequence and hands every pose to
 * FfiConverterTypeFfiDynamicsPose for reading, sizing and writing.
 */
package uniffi.drop_ffi

import java.nio.ByteBuffer

object FfiConverterSequenceTypeFfiDynamicsPose: FfiConverterRustBuffer<List<FfiDynamicsPose>> {
    override fun read(buf: ByteBuffer): List<FfiDynamicsPose> {
        // The count is read first, and each following pose is then decoded from buf's current
        // position, which advances as every pose is read.
        val len = buf.getInt()
        return List<FfiDynamicsPose>(len) {
            FfiConverterTypeFfiDynamicsPose.read(buf)
        }
    }

    override fun allocationSize(value: List<FfiDynamicsPose>): ULong {
        val sizeForLength = 4UL
        val sizeForItems = value.map { FfiConverterTypeFfiDynamicsPose.allocationSize(it) }.sum()
        return sizeForLength + sizeForItems
    }

    override fun write(value: List<FfiDynamicsPose>, buf: ByteBuffer) {
        buf.putInt(value.size)
        value.iterator().forEach {
            FfiConverterTypeFfiDynamicsPose.write(it, buf)
        }
    }
}
