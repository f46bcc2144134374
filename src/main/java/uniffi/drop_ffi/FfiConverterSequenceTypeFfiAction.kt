/*
 * Converts List<FfiAction> to and from buffer bytes as an Int count followed by each action's
 * FfiConverterTypeFfiAction encoding, so write must put the items in the same order that read
 * takes them back.
 */
package uniffi.drop_ffi

import java.nio.ByteBuffer

object FfiConverterSequenceTypeFfiAction: FfiConverterRustBuffer<List<FfiAction>> {
    override fun read(buf: ByteBuffer): List<FfiAction> {
        val len = buf.getInt()
        // Each lambda call moves buf's position past one decoded action, so the next call starts
        // at the following element.
        return List<FfiAction>(len) {
            FfiConverterTypeFfiAction.read(buf)
        }
    }

    override fun allocationSize(value: List<FfiAction>): ULong {
        val sizeForLength = 4UL
        val sizeForItems = value.map { FfiConverterTypeFfiAction.allocationSize(it) }.sum()
        return sizeForLength + sizeForItems
    }

    override fun write(value: List<FfiAction>, buf: ByteBuffer) {
        buf.putInt(value.size)
        value.iterator().forEach {
            FfiConverterTypeFfiAction.write(it, buf)
        }
    }
}
