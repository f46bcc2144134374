/*
 * Turns an error RustBuffer into an E; a plain interface, not a JNA callback.
 */
package uniffi.drop_ffi;

public interface UniffiRustCallStatusErrorHandler<E> {
    public E lift(RustBuffer.ByValue errorBuf);
}
