/*
 * Stores every argument of one avatar call so that Compose can call MarketAvatar again with the
 * same values when it recomposes that spot. Its invoke receives the composer and forwards the
 * stored fields to AppLinksKt.MarketAvatar_hGBTI10.
 */
package com.ixlaren.drop.ui.market;

import androidx.compose.runtime.AnchoredGroupPath;
import androidx.compose.runtime.ComposerImpl;
import androidx.compose.ui.Modifier;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

/** Recomposes the market avatar with the arguments it was first drawn with. */
public final class MarketAvatarLambda implements Function2 {
    public final String name;
    public final String resource;
    public final Modifier modifier;
    public final float size;
    public final Function0 onClick;
    /**
     * Passed through unchanged as the last argument of MarketAvatar_hGBTI10.
     */
    public final int defaults;

    public MarketAvatarLambda(String name, String resource, Modifier modifier, float size, Function0 onClick,
            int changed, int defaults) {
        this.name = name;
        this.resource = resource;
        this.modifier = modifier;
        this.size = size;
        this.onClick = onClick;
        this.defaults = defaults;
    }

    @Override
    public final Object invoke(Object composer, Object changed) {
        // The composer arrives as Object through Function2 and must be a ComposerImpl, or the cast
        // throws ClassCastException.
        ComposerImpl impl = (ComposerImpl) composer;
        // The changed flags come from the fixed value passed through updateChangedFlags, not from
        // the second argument of invoke.
        int updateChangedFlags = AnchoredGroupPath.updateChangedFlags(3073);
        AppLinksKt.MarketAvatar_hGBTI10(name, resource, modifier, size, onClick, impl, updateChangedFlags, defaults);
        // Function2 must return an Object, so Unit.INSTANCE stands for no result.
        return Unit.INSTANCE;
    }
}
