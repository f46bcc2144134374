/*
 * JNA callback that native code invokes with a shim handle and a byte poll result.
 */
package uniffi.drop_ffi;

import com.sun.jna.Callback;

public interface UniffiRustFutureContinuationCallback extends Callback {
    void callback(long shim, byte pollResult);
}
