/*
 * Wraps a native handle in a Kotlin object and forwards each interface method to a matching native
 * function, lowering arguments through FfiConverter objects and lifting any results back. Each
 * method runs inside callWithPointer, which raises callCounter, hands a cloned pointer to the
 * block, checks the returned call status, and lowers the counter again. The counter starts at 1
 * for the object's own reference. destroy or close releases that reference, and whichever
 * decrement reaches zero runs the cleanable, whose UniffiCleanAction calls the native free
 * function.
 */
package uniffi.drop_ffi

import com.sun.jna.Pointer
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

open class ToyHub :
    Disposable,
    AutoCloseable,
    ToyHubInterface
{

    constructor(pointer: Pointer) {
        this.pointer = pointer
        // Every constructor registers with the cleaner, so each instance owns exactly one
        // cleanable, and calling clean() on it is the only path shown here to the free call.
        this.cleanable = UniffiLib.CLEANER.register(this, UniffiCleanAction(pointer))
    }

    /**
     * Creates an object without a connected Rust object. Any attempt to actually
     * use an object constructed this way will fail.
     */
    @Suppress("UNUSED_PARAMETER")
    constructor(noPointer: NoPointer) {
        // With a null pointer the clean action does nothing, and uniffiClonePointer throws
        // NullPointerException at pointer!!, so each interface method fails inside
        // callWithPointer.
        this.pointer = null
        this.cleanable = UniffiLib.CLEANER.register(this, UniffiCleanAction(null))
    }

    constructor(`config`: FfiToyConfig) :
        this(
            kotlin.run {
                val _status = UniffiRustCallStatus()
                // The native constructor runs inside kotlin.run because a secondary constructor
                // must delegate before any body code. Any exception from the status check stops
                // construction before the primary constructor registers anything with the cleaner.
                val result = UniffiLib.INSTANCE.uniffi_drop_ffi_fn_constructor_toyhub_new(
                    FfiConverterTypeFfiToyConfig.lower(`config`), _status)
                uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, _status)
                result
            }
        )

    val pointer: Pointer?
    val cleanable: UniffiCleaner.Cleanable

    // Set once by destroy, so repeated destroy or close calls can never drop the initial count
    // more than once.
    private val wasDestroyed: AtomicBoolean = AtomicBoolean(false)
    // Holds the object's own reference (the initial 1) plus one for every call currently inside
    // callWithPointer. Zero means the free has already been triggered.
    private val callCounter: AtomicLong = AtomicLong(1)

    override fun destroy() {
        // Only allow a single call to this method.
        if (this.wasDestroyed.compareAndSet(false, true)) {
            // This decrement always matches the initial count of 1 given at creation time.
            if (this.callCounter.decrementAndGet() == 0L) {
                // Reaching zero here means no call was in flight. Otherwise the last call to
                // finish performs the clean in callWithPointer's finally block.
                cleanable.clean()
            }
        }
    }

    // Only close is synchronized. destroy relies on its compare-and-set for single execution
    // whichever entry point is used.
    @Synchronized
    override fun close() {
        this.destroy()
    }

    // Example: a fresh object has count 1. A call raises it to 2, a concurrent destroy lowers it
    // to 1, and the call's finally lowers it to 0 and frees the native object, so the pointer is
    // never freed mid-call.
    internal inline fun <R> callWithPointer(block: (ptr: Pointer) -> R): R {
        // Check and increment the call counter, to keep the object alive.
        // This needs a compare-and-set retry loop in case of concurrent updates.
        do {
            val c = this.callCounter.get()
            // Zero means destroy already released the last reference, so an increment here must
            // not revive the object.
            if (c == 0L) {
                throw IllegalStateException("${this::class.simpleName} object has already been destroyed")
            }
            // Stops the increment before c + 1 could wrap to a negative count.
            if (c == Long.MAX_VALUE) {
                throw IllegalStateException("${this::class.simpleName} call counter would overflow")
            }
        } while (! this.callCounter.compareAndSet(c, c + 1L))
        // Now we can safely do the method call without the pointer being freed concurrently.
        try {
            // The block receives a fresh clone from uniffiClonePointer, not the stored pointer
            // itself, and the finally block runs even if the clone or the block throws.
            return block(this.uniffiClonePointer())
        } finally {
            // This decrement always matches the increment we performed above.
            if (this.callCounter.decrementAndGet() == 0L) {
                // Runs when destroy happened while this call was in flight, making this call the
                // one that frees the native object.
                cleanable.clean()
            }
        }
    }

    // A nested class rather than a closure, so the cleanable's action
    // does not capture `this`.
    class UniffiCleanAction(private val pointer: Pointer?) : Runnable {
        override fun run() {
            // The null check is what makes the action harmless for objects built with NoPointer.
            pointer?.let { ptr ->
                val _status = UniffiRustCallStatus()
                UniffiLib.INSTANCE.uniffi_drop_ffi_fn_free_toyhub(ptr, _status)
                uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, _status)
            }
        }
    }

    fun uniffiClonePointer(): Pointer {
        val _status = UniffiRustCallStatus()
        // Clones through the native clone function. The non-null assertion throws for an instance
        // built with NoPointer.
        val result = UniffiLib.INSTANCE.uniffi_drop_ffi_fn_clone_toyhub(pointer!!, _status)
        uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, _status)
        return result
    }

    // The native boolean is lifted only after callWithPointer has returned and released its
    // counter increment.
    override fun `alive`(): Boolean =
        callWithPointer {
    val _status = UniffiRustCallStatus()
    val result = UniffiLib.INSTANCE.uniffi_drop_ffi_fn_method_toyhub_alive(
            it, _status)
    uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, _status)
    result
        }.let {
            FfiConverterBoolean.lift(it)
        }
    
    // Arguments are lowered in parameter order, and a null source goes through the optional string
    // converter.
    override fun `apply`(`toyId`: kotlin.ULong, `output`: FfiButtplugOutput, `value`: FfiButtplugValue, `source`: kotlin.String?, `security`: kotlin.Boolean) =
        
    callWithPointer {
    val _status = UniffiRustCallStatus()
    UniffiLib.INSTANCE.uniffi_drop_ffi_fn_method_toyhub_apply(
            it,
            FfiConverterULong.lower(`toyId`),FfiConverterTypeFfiButtplugOutput.lower(`output`),FfiConverterTypeFfiButtplugValue.lower(`value`),FfiConverterOptionalString.lower(`source`),FfiConverterBoolean.lower(`security`),_status)
    uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, _status)
    }
    
    
    override fun `clearLive`() =
        
    callWithPointer {
    val _status = UniffiRustCallStatus()
    UniffiLib.INSTANCE.uniffi_drop_ffi_fn_method_toyhub_clear_live(
            it, _status)
    uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, _status)
    }
    
    
    // Same pattern as the other methods: lower the argument, call with the cloned pointer, then
    // check the status.
    override fun `clearLiveBy`(`moverId`: kotlin.String) =
        
    callWithPointer {
    val _status = UniffiRustCallStatus()
    UniffiLib.INSTANCE.uniffi_drop_ffi_fn_method_toyhub_clear_live_by(
            it,
            FfiConverterString.lower(`moverId`),_status)
    uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, _status)
    }
    
    
    override fun `clearRules`() =
        
    callWithPointer {
    val _status = UniffiRustCallStatus()
    UniffiLib.INSTANCE.uniffi_drop_ffi_fn_method_toyhub_clear_rules(
            it, _status)
    uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, _status)
    }
    
    
    override fun `connect`(`key`: kotlin.String) =
        
    callWithPointer {
    val _status = UniffiRustCallStatus()
    UniffiLib.INSTANCE.uniffi_drop_ffi_fn_method_toyhub_connect(
            it,
            FfiConverterString.lower(`key`),_status)
    uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, _status)
    }
    
    
    override fun `disconnect`(`key`: kotlin.String) =
        
    callWithPointer {
    val _status = UniffiRustCallStatus()
    UniffiLib.INSTANCE.uniffi_drop_ffi_fn_method_toyhub_disconnect(
            it,
            FfiConverterString.lower(`key`),_status)
    uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, _status)
    }
    
    
    override fun `end`(`toyId`: kotlin.ULong, `output`: FfiButtplugOutput, `onEnd`: FfiButtplugEndAction, `source`: kotlin.String?) =
        
    callWithPointer {
    val _status = UniffiRustCallStatus()
    UniffiLib.INSTANCE.uniffi_drop_ffi_fn_method_toyhub_end(
            it,
            FfiConverterULong.lower(`toyId`),FfiConverterTypeFfiButtplugOutput.lower(`output`),FfiConverterTypeFfiButtplugEndAction.lower(`onEnd`),FfiConverterOptionalString.lower(`source`),_status)
    uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, _status)
    }
    
    
    override fun `forget`(`key`: kotlin.String) =
        
    callWithPointer {
    val _status = UniffiRustCallStatus()
    UniffiLib.INSTANCE.uniffi_drop_ffi_fn_method_toyhub_forget(
            it,
            FfiConverterString.lower(`key`),_status)
    uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, _status)
    }
    
    
    // Takes the same config type the constructor uses, lowered through the same converter.
    override fun `reconfigure`(`config`: FfiToyConfig) =
        
    callWithPointer {
    val _status = UniffiRustCallStatus()
    UniffiLib.INSTANCE.uniffi_drop_ffi_fn_method_toyhub_reconfigure(
            it,
            FfiConverterTypeFfiToyConfig.lower(`config`),_status)
    uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, _status)
    }
    
    
    override fun `scan`(`scanning`: kotlin.Boolean) =
        
    callWithPointer {
    val _status = UniffiRustCallStatus()
    UniffiLib.INSTANCE.uniffi_drop_ffi_fn_method_toyhub_scan(
            it,
            FfiConverterBoolean.lower(`scanning`),_status)
    uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, _status)
    }
    
    
    // intensity is a UByte, so only values 0 through 255 can reach the lowering step.
    override fun `setLive`(`kind`: FfiToyKind, `intensity`: kotlin.UByte, `by`: FfiMover) =
        
    callWithPointer {
    val _status = UniffiRustCallStatus()
    UniffiLib.INSTANCE.uniffi_drop_ffi_fn_method_toyhub_set_live(
            it,
            FfiConverterTypeFfiToyKind.lower(`kind`),FfiConverterUByte.lower(`intensity`),FfiConverterTypeFfiMover.lower(`by`),_status)
    uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, _status)
    }
    
    
    // Passes through callWithPointer like any other method and does not set wasDestroyed, so the
    // Kotlin object still needs destroy or close to release its reference.
    override fun `shutdown`() =
        
    callWithPointer {
    val _status = UniffiRustCallStatus()
    UniffiLib.INSTANCE.uniffi_drop_ffi_fn_method_toyhub_shutdown(
            it, _status)
    uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, _status)
    }
    
    
    override fun `status`(): FfiToyStatus =
        callWithPointer {
    val _status = UniffiRustCallStatus()
    val result = UniffiLib.INSTANCE.uniffi_drop_ffi_fn_method_toyhub_status(
            it, _status)
    uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, _status)
    result
        }.let {
            // Lifting happens outside the block, after the counter increment has been released.
            FfiConverterTypeFfiToyStatus.lift(it)
        }
    
    
    override fun `stopAll`() =
        
    callWithPointer {
    val _status = UniffiRustCallStatus()
    UniffiLib.INSTANCE.uniffi_drop_ffi_fn_method_toyhub_stop_all(
            it, _status)
    uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, _status)
    }
    
    

    // Empty companion object, which Kotlin allows as a target for extension functions on
    // ToyHub.Companion.
    companion object

}
