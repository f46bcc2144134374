package uniffi.drop_ffi

import com.sun.jna.Pointer
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

open class TextDynamicsSimulator: Disposable, AutoCloseable, TextDynamicsSimulatorInterface
 {

    constructor(pointer: Pointer) {
        this.pointer = pointer
        // If destroy is never called, the cleaner frees the native object once this wrapper
        // becomes unreachable.
        this.cleanable = UniffiLib.CLEANER.register(this, UniffiCleanAction(pointer))
    }

    /**
     * This constructor can be used to instantiate a fake object. Any
     * attempt to actually use an object constructed this way will fail as there is no
     * connected Rust object.
     */
    @Suppress("UNUSED_PARAMETER")
    constructor(noPointer: NoPointer) {
        this.pointer = null
        // The pointer is null here, so the registered clean action does nothing.
        this.cleanable = UniffiLib.CLEANER.register(this, UniffiCleanAction(pointer))
    }

    constructor(`preset`: FfiDynamicsPreset, `floorY`: kotlin.Float, `bounciness`: kotlin.Float, `glyphs`: List<FfiRect>, `seed`: kotlin.ULong, `textWidth`: kotlin.Float, `textHeight`: kotlin.Float) :
        this(
    uniffiRustCall() { _status ->
    UniffiLib.INSTANCE.uniffi_drop_ffi_fn_constructor_textdynamicssimulator_new(
        FfiConverterTypeFfiDynamicsPreset.lower(`preset`),
        FfiConverterFloat.lower(`floorY`),
        FfiConverterFloat.lower(`bounciness`),
        FfiConverterSequenceTypeFfiRect.lower(`glyphs`),
        FfiConverterULong.lower(`seed`),
        FfiConverterFloat.lower(`textWidth`),
        FfiConverterFloat.lower(`textHeight`),_status)
})

    val pointer: Pointer?
    val cleanable: UniffiCleaner.Cleanable
    private val wasDestroyed = AtomicBoolean(false)
    // Starts at 1 for the owner's reference, which destroy gives up; each call in flight adds one
    // more.
    private val callCounter = AtomicLong(1)

    override fun destroy() {
        // Only allow a single call to this method.
        if (this.wasDestroyed.compareAndSet(false, true)) {
            // This decrement always matches the initial count of 1 given at creation time.
            if (this.callCounter.decrementAndGet() == 0L) {
                // This runs only if no call is in flight; otherwise the last call to finish does
                // the free.
                cleanable.clean()
            }
        }
    }

    @Synchronized
    override fun close() {
        // destroy ignores repeat calls, so closing twice is harmless.
        this.destroy()
    }

    internal inline fun <R> callWithPointer(block: (ptr: Pointer) -> R): R {
        // Check and increment the call counter, to keep the object alive.
        // This needs a compare-and-set retry loop in case of concurrent updates.
        do {
            val c = this.callCounter.get()
            // Zero means the native object has been freed, so no new call may start.
            if (c == 0L) {
                throw IllegalStateException("${this::class.java.simpleName} object has already been destroyed")
            }
            // Stops the counter from wrapping to a negative value on the next increment.
            if (c == Long.MAX_VALUE) {
                throw IllegalStateException("${this::class.java.simpleName} call counter would overflow")
            }
        } while (! this.callCounter.compareAndSet(c, c + 1L))
        // Now we can safely do the method call without the pointer being freed concurrently.
        try {
            // The block receives a fresh clone, not the stored pointer.
            return block(this.uniffiClonePointer())
        } finally {
            // This decrement always matches the increment we performed above.
            if (this.callCounter.decrementAndGet() == 0L) {
                // Reached when destroy ran during this call, so freeing is deferred until the call
                // ends.
                cleanable.clean()
            }
        }
    }

    // Use a static inner class instead of a closure so as not to accidentally
    // capture `this` as part of the cleanable's action.
    class UniffiCleanAction(private val pointer: Pointer?) : Runnable {
        override fun run() {
            pointer?.let { ptr ->
                uniffiRustCall { status ->
                    UniffiLib.INSTANCE.uniffi_drop_ffi_fn_free_textdynamicssimulator(ptr, status)
                }
            }
        }
    }

    fun uniffiClonePointer(): Pointer {
        // This throws NullPointerException on an instance built with NoPointer.
        return uniffiRustCall { status ->
            UniffiLib.INSTANCE.uniffi_drop_ffi_fn_clone_textdynamicssimulator(pointer!!, status)
        }
    }

    // Returns null when the lifted optional frame is empty.
    override fun `advance`(`dtMs`: kotlin.ULong): FfiDynamicsFrame? {
        return FfiConverterOptionalTypeFfiDynamicsFrame.lift(
    callWithPointer {
    uniffiRustCall() { _status ->
    UniffiLib.INSTANCE.uniffi_drop_ffi_fn_method_textdynamicssimulator_advance(
        it,
        FfiConverterULong.lower(`dtMs`),
        _status
    )
}
    }
    )
    }

    override fun `setFloor`(`enabled`: kotlin.Boolean) =
        callWithPointer {
    uniffiRustCall() { _status ->
    UniffiLib.INSTANCE.uniffi_drop_ffi_fn_method_textdynamicssimulator_set_floor(
        it,
        FfiConverterBoolean.lower(`enabled`),
        _status
    )
}
    }

    companion object
}
