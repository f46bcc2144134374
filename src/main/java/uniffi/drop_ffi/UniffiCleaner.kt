package uniffi.drop_ffi

/**
 * cleanupAction should not capture the referent, or the referent stays reachable and cleanup never
 * runs on its own.
 */
interface UniffiCleaner {
    fun register(referent: Any, cleanupAction: Runnable): Cleanable

    interface Cleanable {
        fun clean()
    }

    companion object {
        /** JNA's cleaner, which runs on every Android version as well as on the JVM. */
        fun create(): UniffiCleaner = object : UniffiCleaner {
            override fun register(referent: Any, cleanupAction: Runnable): Cleanable =
                com.sun.jna.internal.Cleaner.getCleaner().register(referent, cleanupAction)
                    .let { c -> object : Cleanable { override fun clean() = c.clean() } }
        }
    }
}
