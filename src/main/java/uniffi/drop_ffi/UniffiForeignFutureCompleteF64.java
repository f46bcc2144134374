/*
 * JNA callback receiving a by-value double result plus its callbackData.
 */
package uniffi.drop_ffi;

import com.sun.jna.Callback;

public interface UniffiForeignFutureCompleteF64 extends Callback {
    void callback(long callbackData, UniffiForeignFutureStructF64.UniffiByValue result);
}
