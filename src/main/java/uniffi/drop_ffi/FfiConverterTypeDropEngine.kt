package uniffi.drop_ffi

import com.sun.jna.Pointer
import java.nio.ByteBuffer

/**
 * Passes DropEngine objects as native pointers. lift wraps a pointer in a new DropEngine, and
 * write and read store the pointer as an 8-byte long.
 */
public object FfiConverterTypeDropEngine: FfiConverter<DropEngine, Pointer> {
    override fun lower(value: DropEngine): Pointer = value.uniffiClonePointer()

    override fun lift(value: Pointer): DropEngine {
        return DropEngine(value)
    }

    override fun read(buf: ByteBuffer): DropEngine {
        // Pointers are always read as 8 bytes.
        return lift(Pointer(buf.getLong()))
    }

    override fun allocationSize(value: DropEngine) = 8UL

    /**
     * write goes through lower, so the bytes hold the pointer returned by uniffiClonePointer.
     */
    override fun write(value: DropEngine, buf: ByteBuffer) {
        // Pointers are always written as 8 bytes.
        buf.putLong(Pointer.nativeValue(lower(value)))
    }
}
