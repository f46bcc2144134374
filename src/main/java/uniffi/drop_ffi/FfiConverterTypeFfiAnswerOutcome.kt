/*
 * Encodes each FfiAnswerOutcome constant in a ByteBuffer as a 4-byte Int equal to its ordinal plus
 * one, and decodes it back.
 */
package uniffi.drop_ffi

import java.nio.ByteBuffer

object FfiConverterTypeFfiAnswerOutcome : FfiConverterRustBuffer<FfiAnswerOutcome> {
  /**
   * Any code outside 1 to values().size fails the array lookup, and that failure is rethrown as a
   * RuntimeException.
   */
  override fun read(buffer: ByteBuffer): FfiAnswerOutcome = try { FfiAnswerOutcome.values()[buffer.getInt() - 1] } catch (e: IndexOutOfBoundsException) { throw RuntimeException("invalid enum value, something is very wrong!!", e) }

  override fun allocationSize(`value`: FfiAnswerOutcome) = 4UL

  override fun write(`value`: FfiAnswerOutcome, buffer: ByteBuffer) {
    buffer.putInt(`value`.ordinal + 1)
  }


}
