/*
 * Serializes a List<String> to and from buffer bytes as a 4-byte Int count, then every string
 * encoded by FfiConverterString in list order.
 */
package uniffi.drop_ffi

import java.nio.ByteBuffer

object FfiConverterSequenceString: FfiConverterRustBuffer<List<String>> {
    override fun read(buf: ByteBuffer): List<String> {
        val len = buf.getInt()
        return List<String>(len) {
            FfiConverterString.read(buf)
        }
    }

    override fun allocationSize(value: List<String>): ULong {
        val sizeForLength = 4UL
        // The element sizes are summed, so an empty list needs only the 4 count bytes; element
        // sizes of 5 and 6 give 4 + 11 = 15.
        val sizeForItems = value.map { FfiConverterString.allocationSize(it) }.sum()
        return sizeForLength + sizeForItems
    }

    override fun write(value: List<String>, buf: ByteBuffer) {
        buf.putInt(value.size)
        value.iterator().forEach {
            FfiConverterString.write(it, buf)
        }
    }
}
