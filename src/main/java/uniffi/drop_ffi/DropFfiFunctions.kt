package uniffi.drop_ffi

import java.nio.ByteBuffer

// The library's top-level functions. The session crosses as its canonical JSON on every call.

fun sessionEnable(sessionJson: String, nowMs: Long, autoOffDefaultMs: ULong): String =
    FfiConverterString.lift(uniffiRustCall { UniffiLib.INSTANCE.uniffi_drop_ffi_fn_func_session_enable(FfiConverterString.lower(sessionJson), nowMs, FfiConverterULong.lower(autoOffDefaultMs), it) })

fun sessionIsLocked(sessionJson: String, nowMs: ULong): Boolean =
    FfiConverterBoolean.lift(uniffiRustCall { UniffiLib.INSTANCE.uniffi_drop_ffi_fn_func_session_is_locked(FfiConverterString.lower(sessionJson), FfiConverterULong.lower(nowMs), it) })

/** @throws DropFfiException.Internal when the lock is refused. */
@Throws(DropFfiException::class)
fun sessionLock(sessionJson: String, policyJson: String, nowMs: ULong): String =
    FfiConverterString.lift(uniffiRustCallWithError(DropFfiException.ErrorHandler) {
        UniffiLib.INSTANCE.uniffi_drop_ffi_fn_func_session_lock(FfiConverterString.lower(sessionJson), FfiConverterString.lower(policyJson), FfiConverterULong.lower(nowMs), it)
    })

fun sessionNoteLevel(sessionJson: String, level: UInt): String =
    FfiConverterString.lift(uniffiRustCall { UniffiLib.INSTANCE.uniffi_drop_ffi_fn_func_session_note_level(FfiConverterString.lower(sessionJson), FfiConverterUInt.lower(level), it) })

fun sessionTick(sessionJson: String, nowMs: ULong): SessionTickResult =
    FfiConverterTypeSessionTickResult.lift(uniffiRustCall { UniffiLib.INSTANCE.uniffi_drop_ffi_fn_func_session_tick(FfiConverterString.lower(sessionJson), FfiConverterULong.lower(nowMs), it) })

/** @throws DropFfiException.Locked when turning off is refused while the lock holds. */
@Throws(DropFfiException::class)
fun sessionTrySetEnabled(sessionJson: String, requestedEnabled: Boolean, nowMs: ULong): String =
    FfiConverterString.lift(uniffiRustCallWithError(DropFfiException.ErrorHandler) {
        UniffiLib.INSTANCE.uniffi_drop_ffi_fn_func_session_try_set_enabled(FfiConverterString.lower(sessionJson), FfiConverterBoolean.lower(requestedEnabled), FfiConverterULong.lower(nowMs), it)
    })

fun verifyCreatorSeal(bundleJson: String): FfiSealInfo? =
    FfiConverterOptionalTypeFfiSealInfo.lift(uniffiRustCall { UniffiLib.INSTANCE.uniffi_drop_ffi_fn_func_verify_creator_seal(FfiConverterString.lower(bundleJson), it) })

internal inline fun <U, E : kotlin.Exception> uniffiRustCallWithError(errorHandler: UniffiRustCallStatusErrorHandler<E>, callback: (UniffiRustCallStatus) -> U): U {
    val status = UniffiRustCallStatus()
    val result = callback(status)
    uniffiCheckCallStatus(errorHandler, status)
    return result
}

object FfiConverterOptionalUInt : FfiConverterOptional<UInt>(FfiConverterUInt)

object FfiConverterTypeSessionTickResult : FfiConverterRustBuffer<SessionTickResult> {
    override fun read(buf: ByteBuffer) = SessionTickResult(FfiConverterString.read(buf), FfiConverterBoolean.read(buf), FfiConverterBoolean.read(buf))
    override fun allocationSize(value: SessionTickResult) = FfiConverterString.allocationSize(value.sessionJson) + 2UL
    override fun write(value: SessionTickResult, buf: ByteBuffer) {
        FfiConverterString.write(value.sessionJson, buf)
        FfiConverterBoolean.write(value.autoOffFired, buf)
        FfiConverterBoolean.write(value.lockExpired, buf)
    }
}
