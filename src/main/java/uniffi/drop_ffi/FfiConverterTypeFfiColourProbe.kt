/*
 * Serializes an FfiColourProbe record field by field into a ByteBuffer and back: first the ruleId
 * and colour strings, then six floats for tolerance, minCoverage and the zone's x, y, w and h. The
 * record itself has no tag or length, so its byte layout is set only by call order, which read,
 * allocationSize and write all share.
 */
package uniffi.drop_ffi

import java.nio.ByteBuffer

object FfiConverterTypeFfiColourProbe: FfiConverterRustBuffer<FfiColourProbe> {
    override fun read(buffer: ByteBuffer): FfiColourProbe {
        // Arguments are read positionally, so this order must match write() and the constructor's
        // parameter order, or fields swap silently.
        return FfiColourProbe(
            FfiConverterString.read(buffer),
            FfiConverterString.read(buffer),
            FfiConverterFloat.read(buffer),
            FfiConverterFloat.read(buffer),
            FfiConverterFloat.read(buffer),
            FfiConverterFloat.read(buffer),
            FfiConverterFloat.read(buffer),
            FfiConverterFloat.read(buffer),
        )
    }

    /**
     * Sums the per-field sizes so the buffer can be sized before write(); the two strings make the
     * total vary with content.
     */
    override fun allocationSize(`value`: FfiColourProbe) = (
            FfiConverterString.allocationSize(`value`.`ruleId`)
            + FfiConverterString.allocationSize(`value`.`colour`)
            + FfiConverterFloat.allocationSize(`value`.`tolerance`)
            + FfiConverterFloat.allocationSize(`value`.`minCoverage`)
            + FfiConverterFloat.allocationSize(`value`.`zoneX`)
            + FfiConverterFloat.allocationSize(`value`.`zoneY`)
            + FfiConverterFloat.allocationSize(`value`.`zoneW`)
            + FfiConverterFloat.allocationSize(`value`.`zoneH`)
    )

    override fun write(`value`: FfiColourProbe, buffer: ByteBuffer) {
        FfiConverterString.write(`value`.`ruleId`, buffer)
        FfiConverterString.write(`value`.`colour`, buffer)
        FfiConverterFloat.write(`value`.`tolerance`, buffer)
        FfiConverterFloat.write(`value`.`minCoverage`, buffer)
        FfiConverterFloat.write(`value`.`zoneX`, buffer)
        FfiConverterFloat.write(`value`.`zoneY`, buffer)
        FfiConverterFloat.write(`value`.`zoneW`, buffer)
        FfiConverterFloat.write(`value`.`zoneH`, buffer)
    }
}
