package uniffi.drop_ffi

import java.nio.ByteBuffer

/**
 * Moves lists of FfiToyKind through a byte buffer: a 4-byte count, then each element as encoded by
 * FfiConverterTypeFfiToyKind. The byte size is the count plus each element's own size.
 */
public object FfiConverterSequenceTypeFfiToyKind: FfiConverterRustBuffer<List<FfiToyKind>> {
    override fun read(buf: ByteBuffer): List<FfiToyKind> {
        val len = buf.getInt()
        return List<FfiToyKind>(len) {
            FfiConverterTypeFfiToyKind.read(buf)
        }
    }
    override fun allocationSize(value: List<FfiToyKind>): ULong {
        val sizeForLength = 4UL
        val sizeForItems = value.map { FfiConverterTypeFfiToyKind.allocationSize(it) }.sum()
        return (sizeForLength + sizeForItems)
    }

    override fun write(value: List<FfiToyKind>, buf: ByteBuffer) {
        // The count goes first so that read knows how many elements to consume.
        buf.putInt(value.size)
        value.forEach {
            FfiConverterTypeFfiToyKind.write(it, buf)
        }
    }
}
