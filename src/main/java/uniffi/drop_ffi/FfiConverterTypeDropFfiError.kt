package uniffi.drop_ffi

import java.nio.ByteBuffer

public object FfiConverterTypeDropFfiError : FfiConverterRustBuffer<DropFfiException> {
    override fun read(buf: ByteBuffer): DropFfiException {
        
        // The 4-byte tag comes first. Tags 1, 2 and 3 must match those write emits, and any other
        // value throws.
        return when(buf.getInt()) {
            1 -> DropFfiException.InvalidJson(
                FfiConverterString.read(buf),
                )
            2 -> DropFfiException.Locked(
                FfiConverterOptionalULong.read(buf),
                )
            3 -> DropFfiException.Internal(
                FfiConverterString.read(buf),
                )
            else -> throw RuntimeException("invalid error enum value, something is very wrong!!")
        }
        
    }

    /**
     * Must equal the bytes write emits: the 4-byte tag plus the field's own size. A smaller count
     * leaves write too little room.
     */
    override fun allocationSize(value: DropFfiException): ULong {
        return when(value) {
            is DropFfiException.InvalidJson -> (
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                4UL
                + FfiConverterString.allocationSize(value.msg)
            )
            is DropFfiException.Locked -> (
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                4UL
                + FfiConverterOptionalULong.allocationSize(value.untilUnixMs)
            )
            is DropFfiException.Internal -> (
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                4UL
                + FfiConverterString.allocationSize(value.msg)
            )
        }
    }

    /**
     * Each field follows its tag in the same order read consumes them, so the two must change
     * together.
     */
    override fun write(value: DropFfiException, buf: ByteBuffer) {
        when(value) {
            is DropFfiException.InvalidJson -> {
                buf.putInt(1)
                FfiConverterString.write(value.msg, buf)
                Unit
            }
            is DropFfiException.Locked -> {
                buf.putInt(2)
                FfiConverterOptionalULong.write(value.untilUnixMs, buf)
                Unit
            }
            is DropFfiException.Internal -> {
                buf.putInt(3)
                FfiConverterString.write(value.msg, buf)
                Unit
            }
        }.let { /* this makes the `when` an expression, which ensures it is exhaustive */ }
    }
}
