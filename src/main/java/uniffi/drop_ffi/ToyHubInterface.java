package uniffi.drop_ffi;

public interface ToyHubInterface {
    Companion Companion_2 = Companion.$$INSTANCE;
    
    void connect(String address);
    
    void disconnect(String address);
    
    void scan(boolean start);
    
    /**
     * ownerId is the same key that end and clearLiveBy take. takeControl is passed through
     * unchanged.
     */
    void apply_R4QgNNg(long nowMillis, FfiButtplugOutput action, FfiButtplugValue value, String ownerId, boolean takeControl);
    
    void end_v3sQxsQ(long nowMillis, FfiButtplugOutput action, FfiButtplugEndAction end, String ownerId);
    
    void stopAll();
    
    void clearLive();
    
    void clearRules();
    
    void clearLiveBy(String ownerId);
    
    /**
     * percent is a signed Java byte, so 0 to 100 fits without wrapping, but anything above 127
     * would turn negative.
     */
    void setLive_Zo7BePA(FfiToyKind toyKind, byte percent, FfiMover mover);
    
    void reconfigure(FfiToyConfig config);
    
    FfiToyStatus status();
    
    boolean alive();
    
    void forget(String address);
    
    void shutdown();
    
    
    final class Companion {
        static final Companion $$INSTANCE = new Companion();

        private Companion() {}
    }
    
}
