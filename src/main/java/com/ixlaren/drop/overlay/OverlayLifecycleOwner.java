package com.ixlaren.drop.overlay;

import androidx.lifecycle.Lifecycle$Event;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ViewModelStore;
import androidx.lifecycle.ViewModelStoreOwner;
import androidx.savedstate.SavedStateRegistryOwner;
import androidx.savedstate.internal.SavedStateRegistryImpl;

import com.google.android.gms.common.api.Api;
import com.ixlaren.drop.BootstrapKt$$ExternalSyntheticLambda3;

import okhttp3.internal.cache.CacheStrategy;

/**
 * The lifecycle + saved-state + view-model owner the overlay composition's host needs to compose
 * content outside an Activity; [destroy] tears it down.
 */
public final class OverlayLifecycleOwner implements LifecycleOwner, ViewModelStoreOwner, SavedStateRegistryOwner {
    /**
     * The registry is created before the constructor body runs, so it exists when the saved-state
     * registry is built from this.
     */
    public final LifecycleRegistry lifecycleRegistry = new LifecycleRegistry(this);
    public final CacheStrategy savedStateRegistryController;
    public final ViewModelStore viewModelStore;

    public OverlayLifecycleOwner() {
        SavedStateRegistryImpl registry = new SavedStateRegistryImpl(this,
            new BootstrapKt$$ExternalSyntheticLambda3(1, this));
        this.savedStateRegistryController = new CacheStrategy(registry);
        this.viewModelStore = new ViewModelStore(0);
        // The saved-state registry must be attached before restore. Restoring from null starts
        // with no saved state.
        registry.performAttach();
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

    @Override
    public Api getSavedStateRegistry() {
        // The saved-state registry is kept in the controller's cacheResponse field and is cast
        // back on each read.
        return (Api) this.savedStateRegistryController.cacheResponse;
    }

    /**
     * Events go down in lifecycle order: pause, stop, destroy. View models are cleared only after
     * observers have seen ON_DESTROY.
     */
    public final void destroy() {
        this.lifecycleRegistry.handleLifecycleEvent(Lifecycle$Event.ON_PAUSE);
        this.lifecycleRegistry.handleLifecycleEvent(Lifecycle$Event.ON_STOP);
        this.lifecycleRegistry.handleLifecycleEvent(Lifecycle$Event.ON_DESTROY);
        this.viewModelStore.clear();
    }
}
