/*
 * Converts an FfiDynamicsFrame to and from a ByteBuffer as its pose sequence followed by the
 * settled Boolean, handing each part to its own converter. read, allocationSize and write must
 * keep that same order, since nothing in the bytes marks where one field ends.
 */
package uniffi.drop_ffi

import java.nio.ByteBuffer

object FfiConverterTypeFfiDynamicsFrame: FfiConverterRustBuffer<FfiDynamicsFrame> {
    override fun read(buffer: ByteBuffer): FfiDynamicsFrame {
        return FfiDynamicsFrame(
            FfiConverterSequenceTypeFfiDynamicsPose.read(buffer),
            FfiConverterBoolean.read(buffer),
        )
    }

    override fun allocationSize(`value`: FfiDynamicsFrame) = (
            FfiConverterSequenceTypeFfiDynamicsPose.allocationSize(`value`.`poses`)
            + FfiConverterBoolean.allocationSize(`value`.`settled`)
    )

    override fun write(`value`: FfiDynamicsFrame, buffer: ByteBuffer) {
        FfiConverterSequenceTypeFfiDynamicsPose.write(`value`.`poses`, buffer)
        FfiConverterBoolean.write(`value`.`settled`, buffer)
    }
}
