/*
 * Serializes an FfiTextWord as its text string followed by its region rect, with read, write and
 * allocationSize walking those two fields in that order.
 */
package uniffi.drop_ffi

import java.nio.ByteBuffer

public object FfiConverterTypeFfiTextWord: FfiConverterRustBuffer<FfiTextWord> {
    override fun read(buf: ByteBuffer): FfiTextWord {
        return FfiTextWord(
        FfiConverterString.read(buf),
        FfiConverterTypeFfiRect.read(buf),
        )
    }

    /**
     * The size is the sum of the two field encodings.
     */
    override fun allocationSize(value: FfiTextWord) = (
            FfiConverterString.allocationSize(value.`text`) +
            FfiConverterTypeFfiRect.allocationSize(value.`region`)
    )

    override fun write(value: FfiTextWord, buf: ByteBuffer) {
            FfiConverterString.write(value.`text`, buf)
            FfiConverterTypeFfiRect.write(value.`region`, buf)
    }
}
