/*
 * Encodes a List<FfiActiveInstance> as a 4-byte Int count plus each element through
 * FfiConverterTypeFfiActiveInstance, and allocationSize gives the byte total that write produces
 * for the same list.
 */
package uniffi.drop_ffi

import java.nio.ByteBuffer

object FfiConverterSequenceTypeFfiActiveInstance: FfiConverterRustBuffer<List<FfiActiveInstance>> {
    override fun read(buf: ByteBuffer): List<FfiActiveInstance> {
        val len = buf.getInt()
        // List(len) calls the lambda for indices 0 to len-1 in order, so elements come back in the
        // order they were written.
        return List<FfiActiveInstance>(len) {
            FfiConverterTypeFfiActiveInstance.read(buf)
        }
    }

    override fun allocationSize(value: List<FfiActiveInstance>): ULong {
        val sizeForLength = 4UL
        val sizeForItems = value.map { FfiConverterTypeFfiActiveInstance.allocationSize(it) }.sum()
        return sizeForLength + sizeForItems
    }

    override fun write(value: List<FfiActiveInstance>, buf: ByteBuffer) {
        buf.putInt(value.size)
        value.iterator().forEach {
            FfiConverterTypeFfiActiveInstance.write(it, buf)
        }
    }
}
