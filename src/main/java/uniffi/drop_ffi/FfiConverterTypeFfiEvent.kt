/*
 * Encodes and decodes the FfiEvent variants in a byte buffer as a 4-byte Int tag followed by that
 * variant's fields. read maps tags 1 to 11 back to variants, allocationSize adds 4 for the tag to
 * each field's converter size, and write puts the tag and then the fields. All three methods share
 * one tag numbering and one field order per variant, so adding or reordering a variant means
 * changing all three together.
 */
package uniffi.drop_ffi

import java.nio.ByteBuffer

public object FfiConverterTypeFfiEvent : FfiConverterRustBuffer<FfiEvent> {
    override fun read(buf: ByteBuffer): FfiEvent {
        // getInt consumes 4 bytes, so each branch reads its fields right after the tag. Tag 0, or
        // any tag above 11, falls to the else branch and throws.
        return when(buf.getInt()) {
            // Arguments are evaluated in order, so the text string is consumed first, then the
            // rect, then the word list, matching what write puts for tag 1.
            1 -> FfiEvent.TextSeen(
                FfiConverterString.read(buf),
                FfiConverterTypeFfiRect.read(buf),
                FfiConverterSequenceTypeFfiTextWord.read(buf),
                )
            // Here the float confidence sits between the string and the rect, the same order write
            // uses for tag 2.
            2 -> FfiEvent.NsfwSeen(
                FfiConverterString.read(buf),
                FfiConverterFloat.read(buf),
                FfiConverterTypeFfiRect.read(buf),
                )
            3 -> FfiEvent.ColourSeen(
                FfiConverterString.read(buf),
                FfiConverterTypeFfiRect.read(buf),
                )
            4 -> FfiEvent.Gaze(
                FfiConverterFloat.read(buf),
                FfiConverterFloat.read(buf),
                )
            // Blink (tag 5) and PuppyClick (tag 9) carry no fields, so the buffer advances by only
            // the 4 tag bytes.
            5 -> FfiEvent.Blink
            6 -> FfiEvent.SpeechHeard(
                FfiConverterString.read(buf),
                )
            7 -> FfiEvent.AudioOutHeard(
                FfiConverterString.read(buf),
                )
            8 -> FfiEvent.HeartRate(
                FfiConverterUShort.read(buf),
                )
            9 -> FfiEvent.PuppyClick
            10 -> FfiEvent.Manual(
                FfiConverterString.read(buf),
                )
            11 -> FfiEvent.SetLevel(
                FfiConverterUInt.read(buf),
                )
            else -> throw RuntimeException("invalid enum value, something is very wrong!!")
        }
    }

    /**
     * For example, a Blink needs exactly 4UL, while a Gaze needs 4UL plus FfiConverterFloat's size
     * for x and again for y. This total must count every byte that write puts for the value.
     */
    override fun allocationSize(value: FfiEvent): ULong {
        return when(value) {
            is FfiEvent.TextSeen -> (
                    4UL
                    + FfiConverterString.allocationSize(value.text)
                    + FfiConverterTypeFfiRect.allocationSize(value.region)
                    + FfiConverterSequenceTypeFfiTextWord.allocationSize(value.words)
                )
            is FfiEvent.NsfwSeen -> (
                    4UL
                    + FfiConverterString.allocationSize(value.class_)
                    + FfiConverterFloat.allocationSize(value.confidence)
                    + FfiConverterTypeFfiRect.allocationSize(value.region)
                )
            is FfiEvent.ColourSeen -> (
                    4UL
                    + FfiConverterString.allocationSize(value.ruleId)
                    + FfiConverterTypeFfiRect.allocationSize(value.region)
                )
            is FfiEvent.Gaze -> (
                    4UL
                    + FfiConverterFloat.allocationSize(value.x)
                    + FfiConverterFloat.allocationSize(value.y)
                )
            is FfiEvent.Blink -> (
                    4UL
                )
            is FfiEvent.SpeechHeard -> (
                    4UL
                    + FfiConverterString.allocationSize(value.text)
                )
            is FfiEvent.AudioOutHeard -> (
                    4UL
                    + FfiConverterString.allocationSize(value.text)
                )
            is FfiEvent.HeartRate -> (
                    4UL
                    + FfiConverterUShort.allocationSize(value.bpm)
                )
            is FfiEvent.PuppyClick -> (
                    // Add the size for the Int that specifies the variant plus the size needed for all fields
                    4UL
                )
            is FfiEvent.Manual -> (
                    4UL
                    + FfiConverterString.allocationSize(value.ruleId)
                )
            is FfiEvent.SetLevel -> (
                    4UL
                    + FfiConverterUInt.allocationSize(value.index)
                )
        }
    }

    /**
     * Each branch puts the tag that read expects for its variant and then its fields in the order
     * read consumes them. The buffer needs room for allocationSize(value) more bytes, or
     * ByteBuffer throws on overflow.
     */
    override fun write(value: FfiEvent, buf: ByteBuffer) {
        when(value) {
            is FfiEvent.TextSeen -> {
                buf.putInt(1)
                FfiConverterString.write(value.text, buf)
                FfiConverterTypeFfiRect.write(value.region, buf)
                FfiConverterSequenceTypeFfiTextWord.write(value.words, buf)
                Unit
            }
            is FfiEvent.NsfwSeen -> {
                buf.putInt(2)
                FfiConverterString.write(value.class_, buf)
                FfiConverterFloat.write(value.confidence, buf)
                FfiConverterTypeFfiRect.write(value.region, buf)
                Unit
            }
            is FfiEvent.ColourSeen -> {
                buf.putInt(3)
                FfiConverterString.write(value.ruleId, buf)
                FfiConverterTypeFfiRect.write(value.region, buf)
                Unit
            }
            is FfiEvent.Gaze -> {
                buf.putInt(4)
                FfiConverterFloat.write(value.x, buf)
                FfiConverterFloat.write(value.y, buf)
                Unit
            }
            is FfiEvent.Blink -> {
                buf.putInt(5)
                Unit
            }
            is FfiEvent.SpeechHeard -> {
                buf.putInt(6)
                FfiConverterString.write(value.text, buf)
                Unit
            }
            is FfiEvent.AudioOutHeard -> {
                buf.putInt(7)
                FfiConverterString.write(value.text, buf)
                Unit
            }
            is FfiEvent.HeartRate -> {
                buf.putInt(8)
                FfiConverterUShort.write(value.bpm, buf)
                Unit
            }
            is FfiEvent.PuppyClick -> buf.putInt(9)
            is FfiEvent.Manual -> {
                // Manual and ColourSeen both start with a ruleId string. Only the tag (10 versus
                // 3) tells them apart, and Manual has no rect after its string.
                buf.putInt(10)
                FfiConverterString.write(value.ruleId, buf)
                Unit
            }
            is FfiEvent.SetLevel -> {
                buf.putInt(11)
                FfiConverterUInt.write(value.index, buf)
                Unit
            }
        }.let { /* this makes the `when` an expression, which ensures it is exhaustive */ }
    }


}
