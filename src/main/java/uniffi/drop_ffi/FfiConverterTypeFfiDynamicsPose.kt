/*
 * Serializes an FfiDynamicsPose as a nested FfiRect source, then six floats for position, scale,
 * rotation and opacity, then a float sequence for tint, and reads it back in the same order. The
 * rect and the sequence are delegated to their own converters, so this pose's size and layout
 * depend on theirs.
 */
package uniffi.drop_ffi

import java.nio.ByteBuffer

object FfiConverterTypeFfiDynamicsPose: FfiConverterRustBuffer<FfiDynamicsPose> {
    override fun read(buffer: ByteBuffer): FfiDynamicsPose {
        // Fields are consumed positionally, and the six floats carry no names, so reordering one
        // here without matching write() would mix up x, y, scale, rotation and opacity.
        return FfiDynamicsPose(
            FfiConverterTypeFfiRect.read(buffer),
            FfiConverterFloat.read(buffer),
            FfiConverterFloat.read(buffer),
            FfiConverterFloat.read(buffer),
            FfiConverterFloat.read(buffer),
            FfiConverterFloat.read(buffer),
            FfiConverterFloat.read(buffer),
            FfiConverterSequenceFloat.read(buffer),
        )
    }

    /**
     * The tint sequence makes this size vary with its length.
     */
    override fun allocationSize(`value`: FfiDynamicsPose) = (
            FfiConverterTypeFfiRect.allocationSize(`value`.`source`)
            + FfiConverterFloat.allocationSize(`value`.`x`)
            + FfiConverterFloat.allocationSize(`value`.`y`)
            + FfiConverterFloat.allocationSize(`value`.`scaleX`)
            + FfiConverterFloat.allocationSize(`value`.`scaleY`)
            + FfiConverterFloat.allocationSize(`value`.`rotation`)
            + FfiConverterFloat.allocationSize(`value`.`opacity`)
            + FfiConverterSequenceFloat.allocationSize(`value`.`tint`)
    )

    override fun write(`value`: FfiDynamicsPose, buffer: ByteBuffer) {
        FfiConverterTypeFfiRect.write(`value`.`source`, buffer)
        FfiConverterFloat.write(`value`.`x`, buffer)
        FfiConverterFloat.write(`value`.`y`, buffer)
        FfiConverterFloat.write(`value`.`scaleX`, buffer)
        FfiConverterFloat.write(`value`.`scaleY`, buffer)
        FfiConverterFloat.write(`value`.`rotation`, buffer)
        FfiConverterFloat.write(`value`.`opacity`, buffer)
        FfiConverterSequenceFloat.write(`value`.`tint`, buffer)
    }
}
