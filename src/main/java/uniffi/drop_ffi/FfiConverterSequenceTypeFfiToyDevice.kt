/*
 * Encodes a list of FfiToyDevice as a 4-byte element count followed by each element in order. Each
 * element is handled by FfiConverterTypeFfiToyDevice, and read consumes the same layout.
 */
package uniffi.drop_ffi

import java.nio.ByteBuffer

public object FfiConverterSequenceTypeFfiToyDevice: FfiConverterRustBuffer<List<FfiToyDevice>> {
    override fun read(buf: ByteBuffer): List<FfiToyDevice> {
        val len = buf.getInt()
        return List<FfiToyDevice>(len) {
            FfiConverterTypeFfiToyDevice.read(buf)
        }
    }
    override fun allocationSize(value: List<FfiToyDevice>): ULong {
        // Room for the Int count, so an empty list sizes to 4 bytes.
        val sizeForLength = 4UL
        val sizeForItems = value.map { FfiConverterTypeFfiToyDevice.allocationSize(it) }.sum()
        return (sizeForLength + sizeForItems)
    }

    override fun write(value: List<FfiToyDevice>, buf: ByteBuffer) {
        buf.putInt(value.size)
        value.forEach {
            FfiConverterTypeFfiToyDevice.write(it, buf)
        }
    }
}
