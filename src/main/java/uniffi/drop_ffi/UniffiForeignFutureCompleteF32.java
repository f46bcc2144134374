/*
 * JNA callback receiving a by-value float result plus its callbackData.
 */
package uniffi.drop_ffi;

import com.sun.jna.Callback;

public interface UniffiForeignFutureCompleteF32 extends Callback {
    void callback(long callbackData, UniffiForeignFutureStructF32.UniffiByValue result);
}
