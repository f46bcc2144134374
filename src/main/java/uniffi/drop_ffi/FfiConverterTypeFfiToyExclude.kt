/*
 * Serializes an FfiToyExclude as its key string followed by its kind, which takes four bytes as a
 * variant tag; read, write and allocationSize keep that order.
 */
package uniffi.drop_ffi

import java.nio.ByteBuffer

public object FfiConverterTypeFfiToyExclude: FfiConverterRustBuffer<FfiToyExclude> {
    override fun read(buf: ByteBuffer): FfiToyExclude {
        return FfiToyExclude(
        FfiConverterString.read(buf),
        FfiConverterTypeFfiToyKind.read(buf),
        )
    }

    override fun allocationSize(value: FfiToyExclude) = (
            FfiConverterString.allocationSize(value.`key`) +
            FfiConverterTypeFfiToyKind.allocationSize(value.`kind`)
    )

    override fun write(value: FfiToyExclude, buf: ByteBuffer) {
            FfiConverterString.write(value.`key`, buf)
            FfiConverterTypeFfiToyKind.write(value.`kind`, buf)
    }
}
