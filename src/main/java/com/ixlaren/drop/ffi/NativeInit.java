package com.ixlaren.drop.ffi;

import android.util.Log;

/**
 * Loads `libdrop_ffi.so`. Subsequent calls are no-ops.
 */
public final class NativeInit {

    public static final NativeInit INSTANCE = new NativeInit();

    public static volatile boolean loaded = false;

    /**
     * Checked under the lock, so concurrent callers attempt System.loadLibrary at most once.
     */
    public static synchronized void load() {
        if (loaded) return;
        try {
            System.loadLibrary("drop_ffi");
        } catch (UnsatisfiedLinkError e) {
            // Missing libdrop_ffi is only logged; the load is still marked done and not retried.
            Log.w("NativeInit", "libdrop_ffi not loaded: " + e.getMessage());
        }
        loaded = true;
    }

    /** Loads ahead of first use, off the main thread. */
    public static void preload() {
        load();
    }
}
