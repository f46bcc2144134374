/*
 * JNA callback receiving a by-value RustBuffer result plus callbackData.
 */
package uniffi.drop_ffi;

import com.sun.jna.Callback;

public interface UniffiForeignFutureCompleteRustBuffer extends Callback {
    void callback(long callbackData, UniffiForeignFutureStructRustBuffer.UniffiByValue result);
}
