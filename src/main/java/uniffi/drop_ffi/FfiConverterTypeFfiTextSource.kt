/*
 * Encodes and decodes FfiTextSource records one field at a time: an unsigned long instance, the
 * text string, a selection rect, a sequence of words and a sequence of glyph rects. read, write
 * and allocationSize each visit these fields in that fixed order, so a change to one must be made
 * in all three.
 */
package uniffi.drop_ffi

import java.nio.ByteBuffer

public object FfiConverterTypeFfiTextSource: FfiConverterRustBuffer<FfiTextSource> {
    override fun read(buf: ByteBuffer): FfiTextSource {
        // The constructor takes positional arguments, so this decode order must match the order
        // write uses below.
        return FfiTextSource(
        FfiConverterULong.read(buf),
        FfiConverterString.read(buf),
        FfiConverterTypeFfiRect.read(buf),
        FfiConverterSequenceTypeFfiTextWord.read(buf),
        FfiConverterSequenceTypeFfiRect.read(buf),
        )
    }

    override fun allocationSize(value: FfiTextSource) = (
            FfiConverterULong.allocationSize(value.`instance`) +
            FfiConverterString.allocationSize(value.`text`) +
            FfiConverterTypeFfiRect.allocationSize(value.`selection`) +
            FfiConverterSequenceTypeFfiTextWord.allocationSize(value.`words`) +
            FfiConverterSequenceTypeFfiRect.allocationSize(value.`glyphs`)
    )

    override fun write(value: FfiTextSource, buf: ByteBuffer) {
            FfiConverterULong.write(value.`instance`, buf)
            FfiConverterString.write(value.`text`, buf)
            FfiConverterTypeFfiRect.write(value.`selection`, buf)
            FfiConverterSequenceTypeFfiTextWord.write(value.`words`, buf)
            FfiConverterSequenceTypeFfiRect.write(value.`glyphs`, buf)
    }
}
