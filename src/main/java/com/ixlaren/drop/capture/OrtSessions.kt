package com.ixlaren.drop.capture

import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtSession

object OrtSessions {

    /**
     * Calls without serialization take no lock, so they can run alongside a serialized creation.
     */
    fun create(modelPath: String, options: OrtSession.SessionOptions, serialized: Boolean): OrtSession {
        if (serialized) {
            // Only one session is created at a time when serialization is requested.
            return synchronized(this) {
                OrtEnvironment.getEnvironment().createSession(modelPath, options)
            }
        }
        return OrtEnvironment.getEnvironment().createSession(modelPath, options)
    }
}
