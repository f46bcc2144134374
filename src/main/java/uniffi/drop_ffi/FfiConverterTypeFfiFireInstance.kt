/*
 * Serializes FfiFireInstance as two consecutive ULong values, instance then fire. The read, write
 * and allocationSize methods use the same order, so reader and writer stay aligned on the bytes.
 */
package uniffi.drop_ffi

import java.nio.ByteBuffer

public object FfiConverterTypeFfiFireInstance: FfiConverterRustBuffer<FfiFireInstance> {
    override fun read(buf: ByteBuffer): FfiFireInstance {
        return FfiFireInstance(
            instance = FfiConverterULong.read(buf),
            fire = FfiConverterULong.read(buf),
        )
    }

    override fun allocationSize(value: FfiFireInstance) = (
            FfiConverterULong.allocationSize(value.instance)
            + FfiConverterULong.allocationSize(value.fire)
    )

    override fun write(value: FfiFireInstance, buf: ByteBuffer) {
            FfiConverterULong.write(value.instance, buf)
            FfiConverterULong.write(value.fire, buf)
    }
}
