/*
 * Serializes FfiKnownToy as two strings, key then name, followed by a sequence of FfiToyKind
 * values, using the same field order for reading, sizing and writing.
 */
package uniffi.drop_ffi

import java.nio.ByteBuffer

public object FfiConverterTypeFfiKnownToy: FfiConverterRustBuffer<FfiKnownToy> {
    override fun read(buf: ByteBuffer): FfiKnownToy {
        return FfiKnownToy(
            key = FfiConverterString.read(buf),
            name = FfiConverterString.read(buf),
            kinds = FfiConverterSequenceTypeFfiToyKind.read(buf),
        )
    }

    /**
     * The size is the sum of each field's converter size, so it grows with the string lengths and
     * the number of kinds.
     */
    override fun allocationSize(value: FfiKnownToy) = (
            FfiConverterString.allocationSize(value.key)
            + FfiConverterString.allocationSize(value.name)
            + FfiConverterSequenceTypeFfiToyKind.allocationSize(value.kinds)
    )

    override fun write(value: FfiKnownToy, buf: ByteBuffer) {
            FfiConverterString.write(value.key, buf)
            FfiConverterString.write(value.name, buf)
            FfiConverterSequenceTypeFfiToyKind.write(value.kinds, buf)
    }
}
