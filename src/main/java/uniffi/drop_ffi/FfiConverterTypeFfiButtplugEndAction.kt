package uniffi.drop_ffi

import java.nio.ByteBuffer

object FfiConverterTypeFfiButtplugEndAction : FfiConverterRustBuffer<FfiButtplugEndAction> {
  override fun read(buffer: ByteBuffer): FfiButtplugEndAction {
      // Tags 1 to 4 must match those write() emits. Custom reads output and then value, in the
      // order write() puts them.
      return when(buffer.getInt()) {
          1 -> FfiButtplugEndAction.Inverse
          2 -> FfiButtplugEndAction.Stop
          3 -> FfiButtplugEndAction.Hold
          4 -> FfiButtplugEndAction.Custom(
            FfiConverterTypeFfiButtplugOutput.read(buffer),
            FfiConverterTypeFfiButtplugValue.read(buffer),
            )
          else -> throw RuntimeException("invalid enum value, something is very wrong!!")
      }
  }

  /**
   * Every variant costs a 4-byte tag. Only Custom adds its two fields, so this total must match
   * exactly what write() emits.
   */
  override fun allocationSize(`value`: FfiButtplugEndAction) = when(`value`) {
    is FfiButtplugEndAction.Inverse -> {
      // Add the size for the Int that specifies the variant plus the size needed for all fields
      (
        4UL
      )
    }
    is FfiButtplugEndAction.Stop -> {
      // Add the size for the Int that specifies the variant plus the size needed for all fields
      (
        4UL
      )
    }
    is FfiButtplugEndAction.Hold -> {
      // Add the size for the Int that specifies the variant plus the size needed for all fields
      (
        4UL
      )
    }
    is FfiButtplugEndAction.Custom -> {
      // Add the size for the Int that specifies the variant plus the size needed for all fields
      (
        4UL
        + FfiConverterTypeFfiButtplugOutput.allocationSize(`value`.`output`)
        + FfiConverterTypeFfiButtplugValue.allocationSize(`value`.`value`)
      )
    }
  }

  override fun write(`value`: FfiButtplugEndAction, buffer: ByteBuffer) {
    when(`value`) {
      is FfiButtplugEndAction.Inverse -> {
        buffer.putInt(1)
        Unit
      }
      is FfiButtplugEndAction.Stop -> {
        buffer.putInt(2)
        Unit
      }
      is FfiButtplugEndAction.Hold -> {
        buffer.putInt(3)
        Unit
      }
      is FfiButtplugEndAction.Custom -> {
        // Payload order after the tag must mirror read(), with output first and value second.
        buffer.putInt(4)
        FfiConverterTypeFfiButtplugOutput.write(`value`.`output`, buffer)
        FfiConverterTypeFfiButtplugValue.write(`value`.`value`, buffer)
        Unit
      }
    }
  }


}
