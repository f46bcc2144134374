/*
 * Converts an FfiActiveInstance to and from a byte buffer by handing its three fields, in a fixed
 * order, to the ULong, String and optional String converters.
 */
package uniffi.drop_ffi

import java.nio.ByteBuffer

public object FfiConverterTypeFfiActiveInstance: FfiConverterRustBuffer<FfiActiveInstance> {
    override fun read(buf: ByteBuffer): FfiActiveInstance {
        return FfiActiveInstance(
            FfiConverterULong.read(buf),
            FfiConverterString.read(buf),
            FfiConverterOptionalString.read(buf),
        )
    }

    override fun allocationSize(value: FfiActiveInstance) = (
            FfiConverterULong.allocationSize(value.instance)
            + FfiConverterString.allocationSize(value.ruleId)
            + FfiConverterOptionalString.allocationSize(value.owner)
    )

    /**
     * Fields must be written in the same order that read consumes them, or every field after the
     * first mismatch is decoded wrongly.
     */
    override fun write(value: FfiActiveInstance, buf: ByteBuffer) {
            FfiConverterULong.write(value.instance, buf)
            FfiConverterString.write(value.ruleId, buf)
            FfiConverterOptionalString.write(value.owner, buf)
    }
}
