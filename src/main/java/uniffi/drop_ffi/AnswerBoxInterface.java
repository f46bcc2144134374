package uniffi.drop_ffi;

import java.util.List;

/**
 * Edits, Enter and paste each return an FfiAnswerOutcome, which the caller must handle after each
 * change.
 */
public interface AnswerBoxInterface {
    Companion Companion_2 = Companion.$$INSTANCE;
    
    String typed();
    
    String phrase();
    
    List<String> phrases();
    
    int done_pVg5ArA();
    
    int times_pVg5ArA();
    
    String mistakeMessage();
    
    FfiAnswerOutcome setText(String text);
    
    FfiAnswerOutcome enter();
    
    FfiAnswerOutcome paste();
    
    
    /**
     * Singleton holder: the private constructor leaves $$INSTANCE as the only instance.
     */
    final class Companion {
        static final Companion $$INSTANCE = new Companion();

        private Companion() {}
    }
    
}
