package com.ixlaren.drop.ffi;

import com.ixlaren.drop.core.engine.MatchedText;
import java.util.Collections;
import java.util.Map;

/**
 * Mutable holder; `published` starts empty when built with the no-argument constructor.
 */
public final class TextSourceUpdates {
    public Map<Long, MatchedText> published = Collections.emptyMap();

    public TextSourceUpdates(Map<Long, MatchedText> published) {
        this.published = published;
    }

    public TextSourceUpdates() {
    }
}
