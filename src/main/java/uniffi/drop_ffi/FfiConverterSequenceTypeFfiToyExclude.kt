package uniffi.drop_ffi

import java.nio.ByteBuffer

/**
 * Serializes lists of FfiToyExclude as an Int count followed by the elements.
 * FfiConverterTypeFfiToyExclude reads, writes and sizes each element.
 */
public object FfiConverterSequenceTypeFfiToyExclude: FfiConverterRustBuffer<List<FfiToyExclude>> {
    override fun read(buf: ByteBuffer): List<FfiToyExclude> {
        val len = buf.getInt()
        // List(len) calls the element reader len times in index order, and each call advances buf
        // past one element.
        return List<FfiToyExclude>(len) {
            FfiConverterTypeFfiToyExclude.read(buf)
        }
    }
    override fun allocationSize(value: List<FfiToyExclude>): ULong {
        val sizeForLength = 4UL
        val sizeForItems = value.map { FfiConverterTypeFfiToyExclude.allocationSize(it) }.sum()
        return (sizeForLength + sizeForItems)
    }

    override fun write(value: List<FfiToyExclude>, buf: ByteBuffer) {
        buf.putInt(value.size)
        value.forEach {
            FfiConverterTypeFfiToyExclude.write(it, buf)
        }
    }
}
