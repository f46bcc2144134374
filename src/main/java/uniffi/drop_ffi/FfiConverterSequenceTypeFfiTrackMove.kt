package uniffi.drop_ffi

import java.nio.ByteBuffer

/**
 * Encodes lists of FfiTrackMove as an Int length prefix plus each element through
 * FfiConverterTypeFfiTrackMove. Reading follows the same order.
 */
public object FfiConverterSequenceTypeFfiTrackMove: FfiConverterRustBuffer<List<FfiTrackMove>> {
    override fun read(buf: ByteBuffer): List<FfiTrackMove> {
        val len = buf.getInt()
        return List<FfiTrackMove>(len) {
            FfiConverterTypeFfiTrackMove.read(buf)
        }
    }
    override fun allocationSize(value: List<FfiTrackMove>): ULong {
        val sizeForLength = 4UL
        // Sums each element's own size; for example, two 10-byte elements give 4 + 20 = 24 bytes
        // in total.
        val sizeForItems = value.map { FfiConverterTypeFfiTrackMove.allocationSize(it) }.sum()
        return (sizeForLength + sizeForItems)
    }

    override fun write(value: List<FfiTrackMove>, buf: ByteBuffer) {
        buf.putInt(value.size)
        value.forEach {
            FfiConverterTypeFfiTrackMove.write(it, buf)
        }
    }
}
