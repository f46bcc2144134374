/*
 * Serializes an FfiRect as four consecutive floats, x, y, w then h, with no tag or length, so the
 * layout is purely positional.
 */
package uniffi.drop_ffi

import java.nio.ByteBuffer

public object FfiConverterTypeFfiRect: FfiConverterRustBuffer<FfiRect> {
    override fun read(buf: ByteBuffer): FfiRect {
        return FfiRect(
            x = FfiConverterFloat.read(buf),
            y = FfiConverterFloat.read(buf),
            w = FfiConverterFloat.read(buf),
            h = FfiConverterFloat.read(buf),
        )
    }

    /**
     * The size is the sum of the four float sizes; it must agree with what write emits so the
     * buffer is allocated large enough.
     */
    override fun allocationSize(value: FfiRect) = (
            FfiConverterFloat.allocationSize(value.`x`) +
            FfiConverterFloat.allocationSize(value.`y`) +
            FfiConverterFloat.allocationSize(value.`w`) +
            FfiConverterFloat.allocationSize(value.`h`)
    )

    override fun write(value: FfiRect, buf: ByteBuffer) {
            FfiConverterFloat.write(value.`x`, buf)
            FfiConverterFloat.write(value.`y`, buf)
            FfiConverterFloat.write(value.`w`, buf)
            FfiConverterFloat.write(value.`h`, buf)
    }
}
