/*
 * Reads and writes List<FfiColourProbe> in a buffer. write puts the list size as an Int, then each
 * probe through FfiConverterTypeFfiColourProbe, and read mirrors that layout by taking the count
 * first.
 */
package uniffi.drop_ffi

import java.nio.ByteBuffer

object FfiConverterSequenceTypeFfiColourProbe: FfiConverterRustBuffer<List<FfiColourProbe>> {
    override fun read(buf: ByteBuffer): List<FfiColourProbe> {
        val len = buf.getInt()
        return List<FfiColourProbe>(len) {
            FfiConverterTypeFfiColourProbe.read(buf)
        }
    }

    override fun allocationSize(value: List<FfiColourProbe>): ULong {
        val sizeForLength = 4UL
        // Two probes of 12 bytes each give a total of 4 + 24 = 28 bytes.
        val sizeForItems = value.map { FfiConverterTypeFfiColourProbe.allocationSize(it) }.sum()
        return sizeForLength + sizeForItems
    }

    override fun write(value: List<FfiColourProbe>, buf: ByteBuffer) {
        buf.putInt(value.size)
        value.iterator().forEach {
            FfiConverterTypeFfiColourProbe.write(it, buf)
        }
    }
}
