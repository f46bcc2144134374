/*
 * Converts FfiToyDevice records to and from a buffer in a fixed field order: key, name, kinds
 * sequence, optional battery byte, connected flag, via, and known flag. allocationSize adds up
 * each field's encoded size, so the buffer can be sized before write fills it.
 */
package uniffi.drop_ffi

import java.nio.ByteBuffer

public object FfiConverterTypeFfiToyDevice: FfiConverterRustBuffer<FfiToyDevice> {
    override fun read(buf: ByteBuffer): FfiToyDevice {
        // Fields are matched by position, so swapping the two strings or the two booleans here
        // would still decode without error but put values in the wrong fields.
        return FfiToyDevice(
        FfiConverterString.read(buf),
        FfiConverterString.read(buf),
        FfiConverterSequenceTypeFfiToyKind.read(buf),
        FfiConverterOptionalUByte.read(buf),
        FfiConverterBoolean.read(buf),
        FfiConverterTypeFfiToyVia.read(buf),
        FfiConverterBoolean.read(buf),
        )
    }

    override fun allocationSize(value: FfiToyDevice) = (
            FfiConverterString.allocationSize(value.`key`) +
            FfiConverterString.allocationSize(value.`name`) +
            FfiConverterSequenceTypeFfiToyKind.allocationSize(value.`kinds`) +
            FfiConverterOptionalUByte.allocationSize(value.`battery`) +
            FfiConverterBoolean.allocationSize(value.`connected`) +
            FfiConverterTypeFfiToyVia.allocationSize(value.`via`) +
            FfiConverterBoolean.allocationSize(value.`known`)
    )

    override fun write(value: FfiToyDevice, buf: ByteBuffer) {
            FfiConverterString.write(value.`key`, buf)
            FfiConverterString.write(value.`name`, buf)
            FfiConverterSequenceTypeFfiToyKind.write(value.`kinds`, buf)
            FfiConverterOptionalUByte.write(value.`battery`, buf)
            FfiConverterBoolean.write(value.`connected`, buf)
            FfiConverterTypeFfiToyVia.write(value.`via`, buf)
            FfiConverterBoolean.write(value.`known`, buf)
    }
}
