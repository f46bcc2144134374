/*
 * JNA callback receiving a by-value short result plus its callbackData.
 */
package uniffi.drop_ffi;

import com.sun.jna.Callback;

public interface UniffiForeignFutureCompleteI16 extends Callback {
    void callback(long callbackData, UniffiForeignFutureStructI16.UniffiByValue result);
}
