package com.ixlaren.drop.ui.components;

import androidx.compose.runtime.AnchoredGroupPath;
import androidx.compose.runtime.ComposerImpl;
import androidx.compose.ui.Modifier;

import com.ixlaren.drop.ui.DropAppKt$DropApp$actions$1$1;
import com.ixlaren.drop.ui.effects.EffectIconKt;
import com.ixlaren.drop.ui.effects.PickableEffect;
import com.ixlaren.drop.ui.effects.TileControl;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

/**
 * Repeats either FrostAppBar or EffectTileSheet. Several fields take different types depending on
 * which constructor set them, so the casts in invoke only hold for the matching switching_field.
 */
public final class FrostChromeLambda implements Function2 {
    public final Object titleOrEffect;
    public final Object modifierOrControl;
    public final Object subtitleOrActions;
    public final Object captionOrOnChange;
    public final Function0 onNavClick;
    public final Object stateOrOnTap;
    public final Function0 onAction;
    public final int changed;
    public final Function0 onClose;
    public final int switching_field;

    /**
     * The defaults argument is not stored. The changed and onClose values are stored.
     */
    public FrostChromeLambda(String title, Modifier modifier, String subtitle, String caption, Function0 onNavClick, PowerState state, Function0 onAction, int changed, Function0 onClose, int defaults) {
        this.switching_field = 0;
        this.titleOrEffect = title;
        this.modifierOrControl = modifier;
        this.subtitleOrActions = subtitle;
        this.captionOrOnChange = caption;
        this.onNavClick = onNavClick;
        this.stateOrOnTap = state;
        this.onAction = onAction;
        // For FrostAppBar this value is not used as flags. It is passed to FrostAppBar as an
        // ordinary positional argument.
        this.changed = changed;
        this.onClose = onClose;
    }

    /**
     * This constructor is for EffectTileSheet. Here stateOrOnTap holds a Function0 and
     * modifierOrControl holds a TileControl.
     */
    public FrostChromeLambda(PickableEffect effect, DropAppKt$DropApp$actions$1$1 actions, Function0 onNavClick, Function1 onChange, TileControl control, Function0 onAction, Function0 onClose, Function0 onTap, int changed) {
        this.switching_field = 1;
        this.titleOrEffect = effect;
        this.subtitleOrActions = actions;
        this.onNavClick = onNavClick;
        this.captionOrOnChange = onChange;
        this.modifierOrControl = control;
        this.onAction = onAction;
        this.onClose = onClose;
        this.stateOrOnTap = onTap;
        this.changed = changed;
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object composerArg, Object changedArg) {
        // Both branches require the second argument to be a non-null Integer. getClass and
        // intValue each throw on null or on another type.
        ComposerImpl composer = (ComposerImpl) composerArg;
        switch (this.switching_field) {
            case 0:
                ((Integer) changedArg).getClass();
                // The flags are a fixed constant rather than being derived from any stored value.
                FormatKt.FrostAppBar((String) this.titleOrEffect, (Modifier) this.modifierOrControl, (String) this.subtitleOrActions, (String) this.captionOrOnChange, this.onNavClick, (PowerState) this.stateOrOnTap, this.onAction, this.changed, this.onClose, composer, AnchoredGroupPath.updateChangedFlags(24577));
                return Unit.INSTANCE;
            default:
                ((Integer) changedArg).intValue();
                // Only this branch builds its flags from the stored changed value, with bit 1
                // OR-ed in.
                EffectIconKt.EffectTileSheet((PickableEffect) this.titleOrEffect, (DropAppKt$DropApp$actions$1$1) this.subtitleOrActions, this.onNavClick, (Function1) this.captionOrOnChange, (TileControl) this.modifierOrControl, this.onAction, this.onClose, (Function0) this.stateOrOnTap, composer, AnchoredGroupPath.updateChangedFlags(this.changed | 1));
                return Unit.INSTANCE;
        }
    }
}
