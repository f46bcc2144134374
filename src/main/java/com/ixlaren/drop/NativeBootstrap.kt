package com.ixlaren.drop

import com.ixlaren.drop.ffi.NativeInit
import kotlinx.coroutines.CoroutineScope
import uniffi.drop_ffi.UniffiLib

/** Loads the native libraries and initializes the uniffi binding. */
suspend fun CoroutineScope.loadNativeBindings() {
    // Not caught, so a load failure propagates before the binding is touched.
    NativeInit.load()
    try {
        UniffiLib.INSTANCE
    } catch (t: Throwable) {
        // uniffi init failures are ignored
    }
}
