/*
 * Serializes a List<FfiTextWord> as an Int count then each word via FfiConverterTypeFfiTextWord;
 * read decodes the same layout in the same order.
 */
package uniffi.drop_ffi

import java.nio.ByteBuffer

object FfiConverterSequenceTypeFfiTextWord: FfiConverterRustBuffer<List<FfiTextWord>> {
    override fun read(buf: ByteBuffer): List<FfiTextWord> {
        val len = buf.getInt()
        return List<FfiTextWord>(len) {
            FfiConverterTypeFfiTextWord.read(buf)
        }
    }

    override fun allocationSize(value: List<FfiTextWord>): ULong {
        val sizeForLength = 4UL
        val sizeForItems = value.map { FfiConverterTypeFfiTextWord.allocationSize(it) }.sum()
        return sizeForLength + sizeForItems
    }

    override fun write(value: List<FfiTextWord>, buf: ByteBuffer) {
        buf.putInt(value.size)
        // Elements go out in iteration order, which is the order read rebuilds them in by index.
        value.iterator().forEach {
            FfiConverterTypeFfiTextWord.write(it, buf)
        }
    }
}
