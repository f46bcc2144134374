/*
 * Serializes FfiSealInfo as two strings, creatorId then creator, each through the string
 * converter; read, allocationSize and write all use this same order.
 */
package uniffi.drop_ffi

import java.nio.ByteBuffer

public object FfiConverterTypeFfiSealInfo: FfiConverterRustBuffer<FfiSealInfo> {
    override fun read(buf: ByteBuffer): FfiSealInfo {
        return FfiSealInfo(
            creatorId = FfiConverterString.read(buf),
            creator = FfiConverterString.read(buf),
        )
    }

    override fun allocationSize(value: FfiSealInfo) = (
            FfiConverterString.allocationSize(value.`creatorId`) +
            FfiConverterString.allocationSize(value.`creator`)
    )

    /**
     * Swapping these lines without changing read would decode creatorId and creator into each
     * other's fields.
     */
    override fun write(value: FfiSealInfo, buf: ByteBuffer) {
            FfiConverterString.write(value.`creatorId`, buf)
            FfiConverterString.write(value.`creator`, buf)
    }
}
