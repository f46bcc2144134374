/*
 * Models the error cases raised across the native boundary as one sealed exception type with three
 * variants. The companion error handler rebuilds a variant from a RustBuffer by way of
 * FfiConverterTypeDropFfiError.
 */
package uniffi.drop_ffi

public sealed class DropFfiException: Exception() {
        // Each variant is a nested class
        public class Internal(val `msg`: String) : DropFfiException() {
            /**
             * Each message shows its field by name, so Locked(null) reports "untilUnixMs=null".
             */
            override val message
                get() = "msg=${ `msg` }"
        }
        public class InvalidJson(val `msg`: String) : DropFfiException() {
            override val message
                get() = "msg=${ `msg` }"
        }
        public class Locked(val `untilUnixMs`: kotlin.ULong?) : DropFfiException() {
            override val message
                get() = "untilUnixMs=${ `untilUnixMs` }"
        }

        companion object ErrorHandler : UniffiRustCallStatusErrorHandler<DropFfiException> {
            override fun lift(error_buf: RustBuffer.ByValue): DropFfiException = FfiConverterTypeDropFfiError.lift(error_buf)
        }
    }
