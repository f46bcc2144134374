package uniffi.drop_ffi

import java.nio.ByteBuffer

object FfiConverterTypeFfiButtplugValue : FfiConverterRustBuffer<FfiButtplugValue> {
  override fun read(buffer: ByteBuffer): FfiButtplugValue {
      // Tags 1 to 3 must agree with write(). Set and Adjust carry one float after the tag, and
      // Stop carries none.
      return when(buffer.getInt()) {
          1 -> FfiButtplugValue.Set(
            FfiConverterFloat.read(buffer),
            )
          2 -> FfiButtplugValue.Adjust(
            FfiConverterFloat.read(buffer),
            )
          3 -> FfiButtplugValue.Stop
          else -> throw RuntimeException("invalid enum value, something is very wrong!!")
      }
  }

  /**
   * The size is the 4-byte tag plus the float for Set or Adjust. Stop is the tag alone.
   */
  override fun allocationSize(`value`: FfiButtplugValue) = when(`value`) {
    is FfiButtplugValue.Set -> {
      // Add the size for the Int that specifies the variant plus the size needed for all fields
      (
        4UL
        + FfiConverterFloat.allocationSize(`value`.`percent`)
      )
    }
    is FfiButtplugValue.Adjust -> {
      // Add the size for the Int that specifies the variant plus the size needed for all fields
      (
        4UL
        + FfiConverterFloat.allocationSize(`value`.`byPercent`)
      )
    }
    is FfiButtplugValue.Stop -> {
      // Add the size for the Int that specifies the variant plus the size needed for all fields
      (
        4UL
      )
    }
  }

  /**
   * Each branch writes its tag before any payload, matching what read() expects.
   */
  override fun write(`value`: FfiButtplugValue, buffer: ByteBuffer) {
    when(`value`) {
      is FfiButtplugValue.Set -> {
        buffer.putInt(1)
        FfiConverterFloat.write(`value`.`percent`, buffer)
        Unit
      }
      is FfiButtplugValue.Adjust -> {
        buffer.putInt(2)
        FfiConverterFloat.write(`value`.`byPercent`, buffer)
        Unit
      }
      is FfiButtplugValue.Stop -> {
        buffer.putInt(3)
        Unit
      }
    }
  }


}
