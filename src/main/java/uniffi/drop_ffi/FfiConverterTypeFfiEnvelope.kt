/*
 * Converts FfiEnvelope to and from a byte buffer as two ULong fields, attackMs then decayMs. The
 * read, allocationSize and write methods must all keep this same field order, or every later field
 * shifts.
 */
package uniffi.drop_ffi

import java.nio.ByteBuffer

public object FfiConverterTypeFfiEnvelope: FfiConverterRustBuffer<FfiEnvelope> {
    override fun read(buf: ByteBuffer): FfiEnvelope {
        return FfiEnvelope(
            attackMs = FfiConverterULong.read(buf),
            decayMs = FfiConverterULong.read(buf),
        )
    }

    override fun allocationSize(value: FfiEnvelope) = (
            FfiConverterULong.allocationSize(value.attackMs)
            + FfiConverterULong.allocationSize(value.decayMs)
    )

    override fun write(value: FfiEnvelope, buf: ByteBuffer) {
            FfiConverterULong.write(value.attackMs, buf)
            FfiConverterULong.write(value.decayMs, buf)
    }
}
