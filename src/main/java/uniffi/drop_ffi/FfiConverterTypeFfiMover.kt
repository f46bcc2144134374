/*
 * Converts an FfiMover to and from buffer bytes by passing id, name and source, in that order, to
 * their own converters. read must consume the fields in the exact order write produced them, and
 * allocationSize sums the same three sizes.
 */
package uniffi.drop_ffi

import java.nio.ByteBuffer

public object FfiConverterTypeFfiMover: FfiConverterRustBuffer<FfiMover> {
    override fun read(buf: ByteBuffer): FfiMover {
        return FfiMover(
            id = FfiConverterString.read(buf),
            name = FfiConverterString.read(buf),
            source = FfiConverterTypeFfiMoverSource.read(buf),
        )
    }

    override fun allocationSize(value: FfiMover) = (
            FfiConverterString.allocationSize(value.`id`) +
            FfiConverterString.allocationSize(value.`name`) +
            FfiConverterTypeFfiMoverSource.allocationSize(value.`source`)
    )

    /**
     * Reordering these calls without changing read would shift every field.
     */
    override fun write(value: FfiMover, buf: ByteBuffer) {
            FfiConverterString.write(value.`id`, buf)
            FfiConverterString.write(value.`name`, buf)
            FfiConverterTypeFfiMoverSource.write(value.`source`, buf)
    }
}
