package uniffi.drop_ffi

import java.nio.ByteBuffer

public object FfiConverterTypeFfiToyConnector : FfiConverterRustBuffer<FfiToyConnector>{
    override fun read(buf: ByteBuffer): FfiToyConnector {

            // Tags are 1-based: 1 Builtin, 2 Intiface followed by a url string, 3 Sim followed by
            // a UShort port, and 4 Off. Any other tag throws, so both sides must keep this
            // numbering.
            return when(buf.getInt()) {
            1 -> FfiToyConnector.Builtin
            2 -> FfiToyConnector.Intiface(
                FfiConverterString.read(buf),
                )
            3 -> FfiToyConnector.Sim(
                FfiConverterUShort.read(buf),
                )
            4 -> FfiToyConnector.Off
            else -> throw RuntimeException("invalid enum value, something is very wrong!!")
        }
    }

    /**
     * Builtin and Off are the 4-byte tag alone. The other variants add their one payload field.
     */
    override fun allocationSize(value: FfiToyConnector) = when(value) {
            is FfiToyConnector.Builtin -> {
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                (
                    4UL
                )
            }
            is FfiToyConnector.Intiface -> {
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                (
                    4UL +
                    FfiConverterString.allocationSize(value.`url`)
                )
            }
            is FfiToyConnector.Sim -> {
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                (
                    4UL +
                    FfiConverterUShort.allocationSize(value.`port`)
                )
            }
            is FfiToyConnector.Off -> {
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                (
                    4UL
                )
            }
        }

    /**
     * These tags must match the ones read decodes. Changing one makes existing encodings decode as
     * a different variant.
     */
    override fun write(value: FfiToyConnector, buf: ByteBuffer) {
        when(value) {
            is FfiToyConnector.Builtin -> {
                buf.putInt(1)
                Unit
            }
            is FfiToyConnector.Intiface -> {
                buf.putInt(2)
                FfiConverterString.write(value.`url`, buf)
                Unit
            }
            is FfiToyConnector.Sim -> {
                buf.putInt(3)
                FfiConverterUShort.write(value.`port`, buf)
                Unit
            }
            is FfiToyConnector.Off -> {
                buf.putInt(4)
                Unit
            }
        }.let { /* this makes the `when` an expression, which ensures it is exhaustive */ }
    }

}
