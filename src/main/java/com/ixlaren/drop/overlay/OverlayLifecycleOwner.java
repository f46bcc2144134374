/*
 * Gives overlay content composed outside an Activity a lifecycle, a view-model store and a
 * saved-state registry. The constructor attaches the saved-state controller and restores it with
 * no bundle, so each owner starts with no saved state. destroy sends the teardown events in order
 * and then clears the view models.
 */
package com.ixlaren.drop.overlay;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ViewModelStore;
import androidx.lifecycle.ViewModelStoreOwner;
import androidx.savedstate.SavedStateRegistry;
import androidx.savedstate.SavedStateRegistryController;
import androidx.savedstate.SavedStateRegistryOwner;

/**
 * The lifecycle + saved-state + view-model owner the overlay composition's host needs to compose
 * content outside an Activity; [destroy] tears it down.
 */
public final class OverlayLifecycleOwner implements LifecycleOwner, ViewModelStoreOwner, SavedStateRegistryOwner {
    /**
     * Starts at INITIALIZED. This class only sends the teardown events in destroy, so any move up
     * to CREATED or RESUMED is left to whoever holds this public field.
     */
    public final LifecycleRegistry lifecycleRegistry = new LifecycleRegistry(this);
    public final SavedStateRegistryController savedStateRegistryController;
    public final ViewModelStore viewModelStore;

    public OverlayLifecycleOwner() {
        // performAttach requires the lifecycle to still be INITIALIZED. That is why attach runs
        // here in the constructor, before any lifecycle event is sent.
        this.savedStateRegistryController = SavedStateRegistryController.create(this);
        this.viewModelStore = new ViewModelStore();
        this.savedStateRegistryController.performAttach();
        // Restoring with null marks the registry as restored with no prior state, so
        // consumeRestoredStateForKey may then be called and finds nothing.
        this.savedStateRegistryController.performRestore(null);
    }

    @Override
    public LifecycleRegistry getLifecycle() {
        return this.lifecycleRegistry;
    }

    @Override
    public ViewModelStore getViewModelStore() {
        return this.viewModelStore;
    }

    /**
     * The controller's registry is returned, which is the one attached and restored in the
     * constructor.
     */
    @Override
    public SavedStateRegistry getSavedStateRegistry() {
        return this.savedStateRegistryController.getSavedStateRegistry();
    }

    /**
     * Events go PAUSE, STOP, DESTROY, each setting the state its name implies and ending at
     * DESTROYED.
     */
    public final void destroy() {
        this.lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE);
        this.lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
        this.lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY);
        // ON_DESTROY observers run before this clear, while the view models are still held.
        this.viewModelStore.clear();
    }
}
