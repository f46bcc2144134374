/*
 * Encodes an FfiToyStatus snapshot as three flags (connectorUp, scanning, searching), then the
 * device sequence, the per-kind status sequence and an optional error string, in that order.
 * allocationSize adds up the sizes of the same fields, and read builds the object by position from
 * values decoded in the order write used.
 */
package uniffi.drop_ffi

import java.nio.ByteBuffer

public object FfiConverterTypeFfiToyStatus: FfiConverterRustBuffer<FfiToyStatus> {
    override fun read(buf: ByteBuffer): FfiToyStatus {
        // The three booleans look the same in the encoded bytes, so reordering any of them here or
        // in write would swap flags with no error.
        return FfiToyStatus(
        FfiConverterBoolean.read(buf),
        FfiConverterBoolean.read(buf),
        FfiConverterBoolean.read(buf),
        FfiConverterSequenceTypeFfiToyDevice.read(buf),
        FfiConverterSequenceTypeFfiKindStatus.read(buf),
        FfiConverterOptionalString.read(buf),
        )
    }

    override fun allocationSize(value: FfiToyStatus) = (
            FfiConverterBoolean.allocationSize(value.`connectorUp`) +
            FfiConverterBoolean.allocationSize(value.`scanning`) +
            FfiConverterBoolean.allocationSize(value.`searching`) +
            FfiConverterSequenceTypeFfiToyDevice.allocationSize(value.`devices`) +
            FfiConverterSequenceTypeFfiKindStatus.allocationSize(value.`kinds`) +
            FfiConverterOptionalString.allocationSize(value.`error`)
    )

    override fun write(value: FfiToyStatus, buf: ByteBuffer) {
            FfiConverterBoolean.write(value.`connectorUp`, buf)
            FfiConverterBoolean.write(value.`scanning`, buf)
            FfiConverterBoolean.write(value.`searching`, buf)
            FfiConverterSequenceTypeFfiToyDevice.write(value.`devices`, buf)
            FfiConverterSequenceTypeFfiKindStatus.write(value.`kinds`, buf)
            FfiConverterOptionalString.write(value.`error`, buf)
    }
}
