/*
 * Holds process-wide QNN load state in two mutable statics: a failure flag and the loaded runtime
 * file.
 */
package com.ixlaren.drop.capture.nsfw.accel;

import java.io.File;

/**
 * Process-wide QNN runtime load state.
 */
public final class QnnRuntime {

    public static boolean failed;
    public static File loaded;
    public static final QnnRuntime INSTANCE = new QnnRuntime();
}
