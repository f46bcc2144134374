package com.ixlaren.drop.integrations;

import com.ixlaren.drop.core.data.SettingsRepository$Settings;
import com.ixlaren.drop.core.engine.EngineAction;

import java.util.Set;

import kotlin.coroutines.Continuation;

/**
 * onAction takes a Kotlin Continuation, so implementations follow the suspend-function calling
 * convention.
 */
public interface OutputIntegration {

    String getId();

    // the do-verbs this output integration owns
    Set<String> getOwnedDoVerbs();

    // whether the output is enabled under the given settings
    boolean isEnabled(SettingsRepository$Settings state);

    // called when the session stops
    void onSessionStopped();

    /**
     * Drive the output for one routed action.
     */
    Object onAction(EngineAction action, Continuation continuation);
}
