package uniffi.drop_ffi

import java.nio.ByteBuffer

/**
 * Serializes lists of ULong as a 4-byte count followed by each value, and each value is read,
 * written and sized by FfiConverterULong.
 */
public object FfiConverterSequenceULong: FfiConverterRustBuffer<List<ULong>> {
    override fun read(buf: ByteBuffer): List<ULong> {
        val len = buf.getInt()
        // Builds exactly len values, read one after another from buf.
        return List<ULong>(len) {
            FfiConverterULong.read(buf)
        }
    }
    override fun allocationSize(value: List<ULong>): ULong {
        val sizeForLength = 4UL
        val sizeForItems = value.map { FfiConverterULong.allocationSize(it) }.sum()
        return (sizeForLength + sizeForItems)
    }

    override fun write(value: List<ULong>, buf: ByteBuffer) {
        buf.putInt(value.size)
        value.forEach {
            FfiConverterULong.write(it, buf)
        }
    }
}
