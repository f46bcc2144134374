/*
 * JNA callback receiving a by-value int result plus its callbackData.
 */
package uniffi.drop_ffi;

import com.sun.jna.Callback;

public interface UniffiForeignFutureCompleteI32 extends Callback {
    void callback(long callbackData, UniffiForeignFutureStructI32.UniffiByValue result);
}
