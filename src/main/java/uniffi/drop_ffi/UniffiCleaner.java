package uniffi.drop_ffi;

/**
 * cleanupAction should not capture the referent, or the referent stays reachable and cleanup never
 * runs on its own.
 */
public interface UniffiCleaner {
    Companion Companion_2 = Companion.$$INSTANCE;

    Cleanable register(Object referent, Runnable cleanupAction);
    interface Cleanable {
        void clean();
    }

    final class Companion {
        static final Companion $$INSTANCE = new Companion();

        private Companion() {}
    }

}
