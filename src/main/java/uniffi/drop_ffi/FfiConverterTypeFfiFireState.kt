/*
 * Serializes FfiFireState as a nextFire ULong, then a sequence of ULong live fires, then a
 * sequence of FfiFireInstance records, each sequence handled by its own converter.
 */
package uniffi.drop_ffi

import java.nio.ByteBuffer

public object FfiConverterTypeFfiFireState: FfiConverterRustBuffer<FfiFireState> {
    override fun read(buf: ByteBuffer): FfiFireState {
        return FfiFireState(
            nextFire = FfiConverterULong.read(buf),
            liveFires = FfiConverterSequenceULong.read(buf),
            instances = FfiConverterSequenceTypeFfiFireInstance.read(buf),
        )
    }

    override fun allocationSize(value: FfiFireState) = (
            FfiConverterULong.allocationSize(value.nextFire)
            + FfiConverterSequenceULong.allocationSize(value.liveFires)
            + FfiConverterSequenceTypeFfiFireInstance.allocationSize(value.instances)
    )

    /**
     * Write order must match read order exactly: fields carry no names in the buffer, and a reader
     * finds where each one starts only by consuming the one before it.
     */
    override fun write(value: FfiFireState, buf: ByteBuffer) {
            FfiConverterULong.write(value.nextFire, buf)
            FfiConverterSequenceULong.write(value.liveFires, buf)
            FfiConverterSequenceTypeFfiFireInstance.write(value.instances, buf)
    }
}
