/*
 * Converts List<FfiFireInstance> for the buffer as an Int element count followed by each instance
 * as FfiConverterTypeFfiFireInstance encodes it, and read takes them back in the order written.
 */
package uniffi.drop_ffi

import java.nio.ByteBuffer

object FfiConverterSequenceTypeFfiFireInstance: FfiConverterRustBuffer<List<FfiFireInstance>> {
    override fun read(buf: ByteBuffer): List<FfiFireInstance> {
        val len = buf.getInt()
        return List<FfiFireInstance>(len) {
            FfiConverterTypeFfiFireInstance.read(buf)
        }
    }

    override fun allocationSize(value: List<FfiFireInstance>): ULong {
        val sizeForLength = 4UL
        val sizeForItems = value.map { FfiConverterTypeFfiFireInstance.allocationSize(it) }.sum()
        return sizeForLength + sizeForItems
    }

    override fun write(value: List<FfiFireInstance>, buf: ByteBuffer) {
        // The count goes first so that read knows how many elements follow, and an empty list
        // writes only these 4 bytes.
        buf.putInt(value.size)
        value.iterator().forEach {
            FfiConverterTypeFfiFireInstance.write(it, buf)
        }
    }
}
