/*
 * JNA callback that native code invokes with a handle to free.
 */
package uniffi.drop_ffi;

import com.sun.jna.Callback;

public interface UniffiCallbackInterfaceFree extends Callback {
    void callback(long handle);
}
