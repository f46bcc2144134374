/*
 * Maps each FfiButtplugOutput constant to and from a 4-byte Int that is its ordinal plus one.
 */
package uniffi.drop_ffi

import java.nio.ByteBuffer

object FfiConverterTypeFfiButtplugOutput : FfiConverterRustBuffer<FfiButtplugOutput> {
  /**
   * The code minus one indexes values(), so 0, negative or too-large codes surface as
   * RuntimeException.
   */
  override fun read(buffer: ByteBuffer): FfiButtplugOutput = try { FfiButtplugOutput.values()[buffer.getInt() - 1] } catch (e: IndexOutOfBoundsException) { throw RuntimeException("invalid enum value, something is very wrong!!", e) }

  override fun allocationSize(`value`: FfiButtplugOutput) = 4UL

  override fun write(`value`: FfiButtplugOutput, buffer: ByteBuffer) {
    buffer.putInt(`value`.ordinal + 1)
  }


}
