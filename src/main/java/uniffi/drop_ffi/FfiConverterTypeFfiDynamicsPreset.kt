/*
 * Stores each FfiDynamicsPreset constant as a 4-byte Int, its ordinal plus one, and reverses that
 * on read.
 */
package uniffi.drop_ffi

import java.nio.ByteBuffer

object FfiConverterTypeFfiDynamicsPreset : FfiConverterRustBuffer<FfiDynamicsPreset> {
  /**
   * Subtracting one gives the values() index; a code outside the valid range becomes a
   * RuntimeException.
   */
  override fun read(buffer: ByteBuffer): FfiDynamicsPreset = try { FfiDynamicsPreset.values()[buffer.getInt() - 1] } catch (e: IndexOutOfBoundsException) { throw RuntimeException("invalid enum value, something is very wrong!!", e) }

  override fun allocationSize(`value`: FfiDynamicsPreset) = 4UL

  override fun write(`value`: FfiDynamicsPreset, buffer: ByteBuffer) {
    buffer.putInt(`value`.ordinal + 1)
  }


}
