/*
 * Serializes an FfiTextRead as five fields in order: an unsigned long track, a string text, a rect
 * region, a sequence of FfiTextWord, and a sequence of rects for glyphs. Each field goes through
 * its own converter. read, allocationSize and write must keep this order, since the bytes carry no
 * field names.
 */
package uniffi.drop_ffi

import java.nio.ByteBuffer

public object FfiConverterTypeFfiTextRead: FfiConverterRustBuffer<FfiTextRead> {
    override fun read(buf: ByteBuffer): FfiTextRead {
        return FfiTextRead(
            track = FfiConverterULong.read(buf),
            text = FfiConverterString.read(buf),
            region = FfiConverterTypeFfiRect.read(buf),
            words = FfiConverterSequenceTypeFfiTextWord.read(buf),
            glyphs = FfiConverterSequenceTypeFfiRect.read(buf),
        )
    }

    /**
     * Sums all five field sizes; the string and the two sequences contribute sizes that their own
     * converters compute from their contents.
     */
    override fun allocationSize(value: FfiTextRead) = (
            FfiConverterULong.allocationSize(value.`track`) +
            FfiConverterString.allocationSize(value.`text`) +
            FfiConverterTypeFfiRect.allocationSize(value.`region`) +
            FfiConverterSequenceTypeFfiTextWord.allocationSize(value.`words`) +
            FfiConverterSequenceTypeFfiRect.allocationSize(value.`glyphs`)
    )

    override fun write(value: FfiTextRead, buf: ByteBuffer) {
            FfiConverterULong.write(value.`track`, buf)
            FfiConverterString.write(value.`text`, buf)
            FfiConverterTypeFfiRect.write(value.`region`, buf)
            FfiConverterSequenceTypeFfiTextWord.write(value.`words`, buf)
            FfiConverterSequenceTypeFfiRect.write(value.`glyphs`, buf)
    }
}
