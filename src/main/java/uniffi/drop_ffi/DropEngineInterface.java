package uniffi.drop_ffi;

import java.util.List;
import java.util.Map;

import kotlin.ULong;

/**
 * Event and timing methods take the caller's clock and return the FfiActions the caller must
 * perform. No method takes its time from the engine itself.
 */
public interface DropEngineInterface {
    Companion Companion_2 = Companion.$$INSTANCE;
    
    /**
     * nowMillis is the caller's clock, so repeated ticks should pass times that never go
     * backwards.
     */
    List<FfiAction> tick_VKZWuLQ(long nowMillis);
    
    List<FfiAction> stopAll();
    
    List<FfiAction> fireOnStartRules_VKZWuLQ(long nowMillis);
    
    List<FfiAction> onEvent_2TYgG_w(FfiEvent event, long nowMillis);
    
    /**
     * ownerId ties these actions to one owner, so stopOwned can later target them.
     */
    List<FfiAction> onOwnedEvent_aPcrCvc(FfiEvent event, String ownerId, long nowMillis);
    
    List<FfiAction> onCreatorEvent_2TYgG_w(FfiEvent event, long nowMillis);
    
    List<FfiAction> onTextSeenWithGlyphs_WQ083AA(String text, FfiRect bounds, List<FfiTextWord> words, List<FfiRect> glyphRects, long nowMillis);
    
    List<ULong> pendingRegionRefreshes();
    
    List<FfiRegionRefresh> regionRefreshes();
    
    List<FfiTextSource> textSources();
    
    List<FfiActiveInstance> activeInstances();
    
    List<FfiAction> nsfwCycleEnd();
    
    void setNsfwClearAfterMisses_WZ4Q5Ns(int misses);
    
    int currentLevel_pVg5ArA();
    
    void resumeLevel_GO25_AU(int index, long nowMillis);
    
    String renderText(String template);
    
    Map<String, String> varsText();
    
    /**
     * Wall-clock time is set separately from nowMillis, with a UTC offset in minutes, for example
     * -300.
     */
    void setWallTime_aPcrCvc(long millis, int offsetMinutes, long today);
    
    void setFrameSize_feOb9K0(int width, int height);
    
    List<FfiColourProbe> colourProbes();
    
    FfiFireState fireState();
    
    void audioEnded_VKZWuLQ(long instance);
    
    void releaseUnshown_VKZWuLQ(long instance);
    
    String renderStartedText_4PLdz1A(long instance, String template);
    
    List<FfiAction> stopRule(String rule);
    
    List<FfiAction> restartActions();
    
    List<FfiAction> stopOwned(String rule);
    
    List<FfiAction> stopInstance_VKZWuLQ(long instance);
    
    List<FfiAction> setProfile_2TYgG_w(String profile, long nowMillis);
    
    List<FfiAction> textTracksMoved_2TYgG_w(List<FfiTrackMove> moves, long nowMillis);
    
    List<FfiAction> textTracksEnded_2TYgG_w(List<ULong> ended, long nowMillis);
    
    List<FfiAction> textTracksRead_2TYgG_w(List<FfiTextRead> reads, long nowMillis);
    
    
    final class Companion {
        static final Companion $$INSTANCE = new Companion();

        private Companion() {}
    }
    
}
