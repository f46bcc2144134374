/*
 * JNA callback receiving a by-value long result plus its callbackData.
 */
package uniffi.drop_ffi;

import com.sun.jna.Callback;

public interface UniffiForeignFutureCompleteI64 extends Callback {
    void callback(long callbackData, UniffiForeignFutureStructI64.UniffiByValue result);
}
