/*
 * Wraps a native object, reached through JNA by a Pointer, in a Kotlin class whose methods each
 * forward one call to a matching native function in UniffiLib.INSTANCE. On every call, arguments
 * are lowered by FfiConverter objects, a fresh UniffiRustCallStatus is passed in and checked, and
 * the raw result is lifted back to a Kotlin type. Lifetime is shared between callCounter,
 * wasDestroyed and the cleanable: the counter starts at 1, each call in flight adds one, and
 * whoever brings it to zero runs the free action. destroy or close should come last, because any
 * call after the counter reaches zero throws IllegalStateException.
 */
package uniffi.drop_ffi

import com.sun.jna.Pointer
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

public interface AnswerBoxInterface {
    
    fun `done`(): kotlin.UInt
    
    fun `enter`(): FfiAnswerOutcome
    
    /**
     * Last mistake message, if any.
     */
    fun `mistakeMessage`(): kotlin.String?
    
    fun `paste`(): FfiAnswerOutcome
    
    fun `phrase`(): kotlin.String
    
    /**
     * Phrase lines for this challenge.
     */
    fun `phrases`(): List<kotlin.String>
    
    /**
     * Replace the entire scratch line.
     */
    fun `setText`(`text`: kotlin.String): FfiAnswerOutcome
    
    fun `times`(): kotlin.UInt
    
    /**
     * Current typed buffer.
     */
    fun `typed`(): kotlin.String
    
}

open class AnswerBox: Disposable, AutoCloseable, AnswerBoxInterface
{

    // Each argument is lowered to its native form, the native constructor runs with a status, and
    // the status is checked before the returned pointer goes to the internal constructor;
    // kotlin.run lets all of this happen inside the required this(...) delegation.
    constructor(`phrases`: List<kotlin.String>, `salt`: kotlin.ULong, `repeatCount`: kotlin.UInt, `caseSensitive`: kotlin.Boolean, `retry`: FfiRetry, `pick`: FfiPhrasePick) :
        this(kotlin.run {
            val _status = UniffiRustCallStatus()
            val _pointer = UniffiLib.INSTANCE.uniffi_drop_ffi_fn_constructor_answerbox_new(FfiConverterSequenceString.lower(`phrases`),FfiConverterULong.lower(`salt`),FfiConverterUInt.lower(`repeatCount`),FfiConverterBoolean.lower(`caseSensitive`),FfiConverterTypeFfiRetry.lower(`retry`),FfiConverterTypeFfiPhrasePick.lower(`pick`),_status)
            uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, _status)
            _pointer
        }
    )


    /**
     * This constructor can be used to instantiate a fake object. Any
     * attempt to actually use an object constructed this way will fail as there is no
     * connected Rust object.
     */
    @Suppress("UNUSED_PARAMETER")
    constructor(noPointer: NoPointer) {
        this.pointer = null
        // The clean action captures a null pointer here, so running it frees nothing.
        this.cleanable = UniffiLib.CLEANER.register(this, UniffiCleanAction(pointer))
    }

    // Registering with UniffiLib.CLEANER ties the free action to this wrapper; callWithPointer and
    // destroy trigger it through cleanable.clean() once callCounter reaches zero.
    internal constructor(pointer: Pointer) {
        this.pointer = pointer
        this.cleanable = UniffiLib.CLEANER.register(this, UniffiCleanAction(pointer))
    }

    val pointer: Pointer?
    val cleanable: UniffiCleaner.Cleanable

    private val wasDestroyed = AtomicBoolean(false)
    // The initial 1 stands for the reference released by destroy; every call in progress adds one
    // more, and 0 means the native object has been freed.
    private val callCounter = AtomicLong(1L)

    internal inline fun <R> callWithPointer(block: (Pointer) -> R): R {
        // Check and increment the call counter, to keep the object alive.
        // This needs a compare-and-set retry loop in case of concurrent updates.
        do {
            // The value is re-read on each pass, because compareAndSet fails if another thread
            // changed the counter since the read.
            val c = this.callCounter.get()
            if (c == 0L) {
                throw IllegalStateException("${this.javaClass.simpleName} object has already been destroyed")
            }
            // Incrementing past Long.MAX_VALUE would wrap to a negative count, so the call is
            // refused instead.
            if (c == Long.MAX_VALUE) {
                throw IllegalStateException("${this.javaClass.simpleName} call counter would overflow")
            }
        } while (! this.callCounter.compareAndSet(c, c + 1L))
        // Now we can safely do the method call without the pointer being freed concurrently.
        try {
            // The block receives a clone made by uniffiClonePointer rather than the stored pointer
            // itself.
            return block(this.uniffiClonePointer())
        } finally {
            // This decrement always matches the increment above.
            if (this.callCounter.decrementAndGet() == 0L) {
                // If destroy ran while this call was in progress, this decrement is the last one:
                // for example, 1 becomes 2 at entry, destroy makes it 1, and here it drops to 0,
                // so this call frees the object.
                cleanable.clean()
            }
        }
    }

    // The compareAndSet makes repeated destroy calls harmless, since only the first one can
    // decrement the counter.
    override fun destroy() {
        // Only the first call releases the initial reference.
        if (this.wasDestroyed.compareAndSet(false, true)) {
            // This decrement always matches the initial count of 1 given at creation time.
            if (this.callCounter.decrementAndGet() == 0L) {
                cleanable.clean()
            }
        }
    }

    // close only delegates; destroy is already guarded by its own compareAndSet.
    @Synchronized
    override fun close() {
        this.destroy()
    }

    internal class UniffiCleanAction(private val pointer: Pointer?) : Runnable {
        override fun run() {
            // Nothing is freed for a null pointer, which only the NoPointer constructor produces.
            pointer?.let { ptr ->
                val status = UniffiRustCallStatus()
                UniffiLib.INSTANCE.uniffi_drop_ffi_fn_free_answerbox(ptr, status)
                uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, status)
            }
        }
    }

    
    override fun `done`(): kotlin.UInt {
            // Each method below follows this pattern: callWithPointer keeps the object alive for
            // the duration, the native function takes the cloned pointer and a status, the status
            // is checked, and only then is the raw result lifted to a Kotlin value.
            return FfiConverterUInt.lift(
    callWithPointer {
    val _status = UniffiRustCallStatus()
    val _result = UniffiLib.INSTANCE.uniffi_drop_ffi_fn_method_answerbox_done(
        it,
        _status)
    uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, _status)
    _result
    }
    )
    }
    

    
    override fun `enter`(): FfiAnswerOutcome {
            return FfiConverterTypeFfiAnswerOutcome.lift(
    callWithPointer {
    val _status = UniffiRustCallStatus()
    val _result = UniffiLib.INSTANCE.uniffi_drop_ffi_fn_method_answerbox_enter(
        it,
        _status)
    uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, _status)
    _result
    }
    )
    }
    

    
    /**
     * Last mistake message, if any.
     */override fun `mistakeMessage`(): kotlin.String? {
            // The optional-string converter lifts the result to a nullable String.
            return FfiConverterOptionalString.lift(
    callWithPointer {
    val _status = UniffiRustCallStatus()
    val _result = UniffiLib.INSTANCE.uniffi_drop_ffi_fn_method_answerbox_mistake_message(
        it,
        _status)
    uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, _status)
    _result
    }
    )
    }
    

    
    override fun `paste`(): FfiAnswerOutcome {
            return FfiConverterTypeFfiAnswerOutcome.lift(
    callWithPointer {
    val _status = UniffiRustCallStatus()
    val _result = UniffiLib.INSTANCE.uniffi_drop_ffi_fn_method_answerbox_paste(
        it,
        _status)
    uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, _status)
    _result
    }
    )
    }
    

    
    override fun `phrase`(): kotlin.String {
            return FfiConverterString.lift(
    callWithPointer {
    val _status = UniffiRustCallStatus()
    val _result = UniffiLib.INSTANCE.uniffi_drop_ffi_fn_method_answerbox_phrase(
        it,
        _status)
    uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, _status)
    _result
    }
    )
    }
    

    
    /**
     * Phrase lines for this challenge.
     */override fun `phrases`(): List<kotlin.String> {
            return FfiConverterSequenceString.lift(
    callWithPointer {
    val _status = UniffiRustCallStatus()
    val _result = UniffiLib.INSTANCE.uniffi_drop_ffi_fn_method_answerbox_phrases(
        it,
        _status)
    uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, _status)
    _result
    }
    )
    }
    

    
    /**
     * Replace the entire scratch line.
     */override fun `setText`(`text`: kotlin.String): FfiAnswerOutcome {
            return FfiConverterTypeFfiAnswerOutcome.lift(
    callWithPointer {
    val _status = UniffiRustCallStatus()
    // The text is lowered to its native form before the call, while the pointer from
    // callWithPointer is still held.
    val _result = UniffiLib.INSTANCE.uniffi_drop_ffi_fn_method_answerbox_set_text(
        it,
        FfiConverterString.lower(`text`),_status)
    uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, _status)
    _result
    }
    )
    }
    

    
    override fun `times`(): kotlin.UInt {
            return FfiConverterUInt.lift(
    callWithPointer {
    val _status = UniffiRustCallStatus()
    val _result = UniffiLib.INSTANCE.uniffi_drop_ffi_fn_method_answerbox_times(
        it,
        _status)
    uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, _status)
    _result
    }
    )
    }
    

    
    /**
     * Current typed buffer.
     */override fun `typed`(): kotlin.String {
            return FfiConverterString.lift(
    callWithPointer {
    val _status = UniffiRustCallStatus()
    val _result = UniffiLib.INSTANCE.uniffi_drop_ffi_fn_method_answerbox_typed(
        it,
        _status)
    uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, _status)
    _result
    }
    )
    }
    

    /**
     * @suppress
     */
    fun uniffiClonePointer(): Pointer {
        val status = UniffiRustCallStatus()
        // For an instance built with NoPointer, the !! throws NullPointerException before any
        // native function is reached.
        val clonedPointer = UniffiLib.INSTANCE.uniffi_drop_ffi_fn_clone_answerbox(pointer!!, status)
        uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, status)
        return clonedPointer
    }

    
    companion object
    
}
