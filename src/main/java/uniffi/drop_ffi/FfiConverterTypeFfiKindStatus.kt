/*
 * Serializes FfiKindStatus as a toy kind, four UByte values (toys, level, live, floor), an
 * optional last FfiMover and a list of movers. The read, allocationSize and write methods all use
 * this order.
 */
package uniffi.drop_ffi

import java.nio.ByteBuffer

public object FfiConverterTypeFfiKindStatus: FfiConverterRustBuffer<FfiKindStatus> {
    /**
     * The four UByte reads are positional. Swapping two of them, such as level and live, would
     * still decode but would assign the values to the wrong fields.
     */
    override fun read(buf: ByteBuffer): FfiKindStatus {
        return FfiKindStatus(
            kind = FfiConverterTypeFfiToyKind.read(buf),
            toys = FfiConverterUByte.read(buf),
            level = FfiConverterUByte.read(buf),
            live = FfiConverterUByte.read(buf),
            floor = FfiConverterUByte.read(buf),
            last = FfiConverterOptionalTypeFfiMover.read(buf),
            movers = FfiConverterSequenceTypeFfiMover.read(buf),
        )
    }

    override fun allocationSize(value: FfiKindStatus) = (
            FfiConverterTypeFfiToyKind.allocationSize(value.kind)
            + FfiConverterUByte.allocationSize(value.toys)
            + FfiConverterUByte.allocationSize(value.level)
            + FfiConverterUByte.allocationSize(value.live)
            + FfiConverterUByte.allocationSize(value.floor)
            + FfiConverterOptionalTypeFfiMover.allocationSize(value.last)
            + FfiConverterSequenceTypeFfiMover.allocationSize(value.movers)
    )

    override fun write(value: FfiKindStatus, buf: ByteBuffer) {
            FfiConverterTypeFfiToyKind.write(value.kind, buf)
            FfiConverterUByte.write(value.toys, buf)
            FfiConverterUByte.write(value.level, buf)
            FfiConverterUByte.write(value.live, buf)
            FfiConverterUByte.write(value.floor, buf)
            // last goes through the optional converter, which takes the nullable value. The movers
            // sequence is written after it as the final field of the record.
            FfiConverterOptionalTypeFfiMover.write(value.last, buf)
            FfiConverterSequenceTypeFfiMover.write(value.movers, buf)
    }
}
