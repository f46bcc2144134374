package uniffi.drop_ffi;

/**
 * Time always comes in from the caller; setFloor only toggles a flag.
 */
public interface TextDynamicsSimulatorInterface {
    Companion Companion_2 = Companion.$$INSTANCE;
    
    FfiDynamicsFrame advance_VKZWuLQ(long nowMillis);
    
    void setFloor(boolean enabled);
    
    
    final class Companion {
        static final Companion $$INSTANCE = new Companion();

        private Companion() {}
    }
    
}
