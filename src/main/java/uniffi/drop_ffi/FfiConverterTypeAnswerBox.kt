package uniffi.drop_ffi

import com.sun.jna.Pointer
import java.nio.ByteBuffer

/**
 * Carries AnswerBox objects as native pointers. lower takes the pointer from uniffiClonePointer,
 * lift wraps a pointer in a new AnswerBox, and read and write move the pointer as an 8-byte long.
 */
public object FfiConverterTypeAnswerBox: FfiConverter<AnswerBox, Pointer> {
    override fun lower(value: AnswerBox): Pointer = value.uniffiClonePointer()

    override fun lift(value: Pointer): AnswerBox {
        return AnswerBox(value)
    }

    override fun read(buf: ByteBuffer): AnswerBox {
        // Pointers are always read as 8 bytes.
        return lift(Pointer(buf.getLong()))
    }

    override fun allocationSize(value: AnswerBox) = 8UL

    override fun write(value: AnswerBox, buf: ByteBuffer) {
        // Pointers are always written as 8 bytes.
        buf.putLong(Pointer.nativeValue(lower(value)))
    }
}
