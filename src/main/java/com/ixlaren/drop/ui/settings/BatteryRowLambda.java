/*
 * Renders one of six small Compose rows for settings and status screens, with kind choosing the
 * branch in invoke and deciding both how captured is cast and what flag means. Each constructor
 * only fills the three fields; two of them fix kind (2 for a Modifier, 5 for a profile) and the
 * other two take it from the caller, who must pass a captured object of the type that branch casts
 * to. Most branches skip their body when the composer reports nothing changed, and the Fix and
 * Stop toys branches remember their click callback so recomposition reuses it.
 */
package com.ixlaren.drop.ui.settings;

import ai.onnxruntime.OrtUtil$$ExternalSyntheticOutline0;

import android.content.Context;

import androidx.compose.foundation.layout.Arrangement;
import androidx.compose.foundation.layout.RowKt;
import androidx.compose.foundation.layout.RowMeasurePolicy;
import androidx.compose.runtime.AnchoredGroupPath;
import androidx.compose.runtime.Composer$Companion;
import androidx.compose.runtime.ComposerImpl;
import androidx.compose.runtime.MutableState;
import androidx.compose.runtime.NeverEqualPolicy;
import androidx.compose.runtime.PersistentCompositionLocalMap;
import androidx.compose.runtime.State;
import androidx.compose.ui.Alignment$Companion;
import androidx.compose.ui.Modifier;
import androidx.compose.ui.Modifier$Companion;
import androidx.compose.ui.Modifier_jvmKt;
import androidx.compose.ui.node.ComposeUiNode$Companion;
import androidx.compose.ui.node.ComposeUiNode$Companion$SetModifier$1;
import androidx.compose.ui.node.LayoutNode$Companion$Constructor$1;

import com.ixlaren.drop.BootstrapContextAction;
import com.ixlaren.drop.core.data.UnreadableProfile;
import com.ixlaren.drop.online.DiscordState;
import com.ixlaren.drop.online.Entitlements;
import com.ixlaren.drop.ui.components.ButtonSize;
import com.ixlaren.drop.ui.components.ButtonVariant;
import com.ixlaren.drop.ui.components.FormatKt;
import com.ixlaren.drop.ui.components.FrostIcons;
import com.ixlaren.drop.ui.components.StatusTone;
import com.ixlaren.drop.ui.control.toys.ToysViewModel;
import com.ixlaren.drop.ui.effects.TileControl;
import com.ixlaren.drop.ui.profiles.ProfileListKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;

/** Composable content for several settings and status rows; [kind] selects which one. */
public final class BatteryRowLambda implements Function2 {
    /**
     * Branch selector: 0 battery status, 1 Discord status, 2 enabled dot, 3 stop-toys button, 4
     * tile toggle, and any other value falls through to the unreadable-profile row.
     */
    public final int kind;
    /**
     * Per-branch payload: a Context, a MutableState of Entitlements, a Modifier, a ToysViewModel,
     * a TileControl or an UnreadableProfile, cast without checks inside invoke.
     */
    public final Object captured;
    public final boolean flag;

    /**
     * Always selects the default branch, because 5 matches no case label.
     */
    public BatteryRowLambda(UnreadableProfile profile, boolean flag, int unused) {
        this.kind = 5;
        this.captured = profile;
        this.flag = flag;
    }

    @Override
    public final Object invoke(Object composerArg, Object changedArg) {
        // Sentinel that rememberedValue returns when nothing is stored yet, compared against in
        // the remember steps below.
        NeverEqualPolicy empty = Composer$Companion.Empty;
        Unit unit = Unit.INSTANCE;
        switch (this.kind) {
            case 0: {
                // Battery optimisation status, with a fix button when optimised.
                Context context = (Context) this.captured;
                ComposerImpl composer = (ComposerImpl) composerArg;
                int changed = (Integer) changedArg;
                // When the low two bits of changed equal 2, the caller reports unchanged inputs;
                // if the composer also permits skipping, the row is not rebuilt and skipToGroupEnd
                // keeps the previous output.
                if (composer.shouldExecute((changed & 3) != 2, changed & 1)) {
                    // The row spaces children 8 apart and centres them vertically.
                    RowMeasurePolicy measurePolicy = RowKt.rowMeasurePolicy(Arrangement.spacedBy_0680j_4(8),
                            Alignment$Companion.CenterVertically, composer, 54);
                    int compoundKeyHash = composer.compoundKeyHash;
                    PersistentCompositionLocalMap locals = composer.currentCompositionLocalScope();
                    Modifier modifier = Modifier_jvmKt.materializeModifier(composer, Modifier$Companion.$$INSTANCE);
                    LayoutNode$Companion$Constructor$1 constructor = ComposeUiNode$Companion.Constructor;
                    // Opens a layout node that the composer.end(true) after the flag branch
                    // closes; a new node is created on first insertion, otherwise the existing one
                    // is reused.
                    composer.startReusableNode();
                    if (composer.inserting) {
                        composer.createNode(constructor);
                    } else {
                        composer.useNode();
                    }
                    AnchoredGroupPath.set_impl(composer, measurePolicy, ComposeUiNode$Companion.SetMeasurePolicy);
                    AnchoredGroupPath.set_impl(composer, locals, ComposeUiNode$Companion.SetResolvedCompositionLocals);
                    ComposeUiNode$Companion$SetModifier$1 setKeyHash = ComposeUiNode$Companion.SetCompositeKeyHash;
                    // The key hash is written only on insertion or when the stored value differs
                    // from the current compoundKeyHash, so an unchanged node skips that update.
                    if (composer.inserting || !Intrinsics.areEqual(composer.rememberedValue(), compoundKeyHash)) {
                        OrtUtil$$ExternalSyntheticOutline0.m(compoundKeyHash, composer, compoundKeyHash, setKeyHash);
                    }
                    AnchoredGroupPath.set_impl(composer, modifier, ComposeUiNode$Companion.SetModifier);
                    // flag true means battery optimisation is off and only an Ok dot shows; false
                    // shows a Warn dot plus a Fix button.
                    if (this.flag) {
                        composer.startReplaceGroup(-8711042);
                        FormatKt.StatusDot("UNRESTRICTED", null, StatusTone.Ok, true, composer, 3462, 2);
                        composer.end(false);
                    } else {
                        composer.startReplaceGroup(-8602573);
                        FormatKt.StatusDot("OPTIMISED", null, StatusTone.Warn, true, composer, 3462, 2);
                        // The Fix action is rebuilt only when the context instance changed or
                        // nothing is remembered yet; otherwise the same action object is passed
                        // back to the button.
                        boolean changedInstance = composer.changedInstance(context);
                        Object onFix = composer.rememberedValue();
                        if (changedInstance || onFix == empty) {
                            onFix = new BootstrapContextAction(context, 11);
                            composer.updateRememberedValue(onFix);
                        }
                        FormatKt.FrostButton("Fix", (Function0) onFix, null, null, ButtonSize.Small, null, false,
                                false, composer, 24582, 236);
                        composer.end(false);
                    }
                    composer.end(true);
                } else {
                    composer.skipToGroupEnd();
                }
                return unit;
            }
            case 1: {
                // Discord verification status from the entitlements.
                State state = (MutableState) this.captured;
                ComposerImpl composer = (ComposerImpl) composerArg;
                int changed = (Integer) changedArg;
                if (composer.shouldExecute((changed & 3) != 2, changed & 1)) {
                    Entitlements entitlements = (Entitlements) state.getValue();
                    String label;
                    // Entitlements are null until loaded, which shows the ellipsis label.
                    if (entitlements == null) {
                        label = "checking\u2026";
                    } else {
                        DiscordState discord = entitlements.discord;
                        // verified wins over moderator, so verified=false with moderator=true
                        // gives "moderator", and both true gives "verified".
                        label = discord.verified ? "verified" : discord.moderator ? "moderator" : "not verified";
                    }
                    // The dot tone comes from flag alone, so it can read Ok even while the label
                    // says "checking…".
                    FormatKt.StatusDot(label, null, this.flag ? StatusTone.Ok : StatusTone.Off, false, composer, 0, 10);
                } else {
                    composer.skipToGroupEnd();
                }
                return unit;
            }
            case 2: {
                Modifier modifier = (Modifier) this.captured;
                ComposerImpl composer = (ComposerImpl) composerArg;
                // This branch calls EnabledDot directly with no skip check, forwarding flag and
                // the captured modifier.
                FormatKt.EnabledDot(this.flag, modifier, composer, AnchoredGroupPath.updateChangedFlags(1));
                return unit;
            }
            case 3: {
                ToysViewModel model = (ToysViewModel) this.captured;
                ComposerImpl composer = (ComposerImpl) composerArg;
                int changed = (Integer) changedArg;
                if (composer.shouldExecute((changed & 3) != 2, changed & 1)) {
                    // As in the Fix button, the callback that calls stopToys is recreated only for
                    // a new model instance or on first composition.
                    boolean changedInstance = composer.changedInstance(model);
                    Object onStop = composer.rememberedValue();
                    if (changedInstance || onStop == empty) {
                        onStop = (Function0<Unit>) () -> {
                            model.stopToys();
                            return Unit.INSTANCE;
                        };
                        composer.updateRememberedValue(onStop);
                    }
                    // flag is passed through to the button's last boolean parameter; the red
                    // variant and stop icon are fixed.
                    FormatKt.FrostButton("Stop toys", (Function0) onStop, null,
                            ButtonVariant.Danger, ButtonSize.Small, FrostIcons.stop, false, this.flag, composer, 224262, 68);
                } else {
                    composer.skipToGroupEnd();
                }
                return unit;
            }
            case 4: {
                // Tile toggle; only settable while enabled.
                TileControl control = (TileControl) this.captured;
                ComposerImpl composer = (ComposerImpl) composerArg;
                int changed = (Integer) changedArg;
                if (composer.shouldExecute((changed & 3) != 2, changed & 1)) {
                    boolean on = control.on;
                    boolean enabled = this.flag;
                    // A disabled toggle always renders unchecked: on=true with flag=false gives
                    // checked=false, and onSet is replaced by null so the toggle has no callback.
                    boolean checked = on && enabled;
                    Function1 onSet = control.onSet;
                    FormatKt.FrostToggle(checked, !enabled ? null : onSet, null, enabled, composer, 0, 4);
                } else {
                    composer.skipToGroupEnd();
                }
                return unit;
            }
            default: {
                // Reached for kind 5 and any other unlisted value, so captured must be an
                // UnreadableProfile or the cast throws ClassCastException.
                UnreadableProfile profile = (UnreadableProfile) this.captured;
                ComposerImpl composer = (ComposerImpl) composerArg;
                ProfileListKt.UnreadableRow(profile, this.flag, composer, AnchoredGroupPath.updateChangedFlags(1));
                return unit;
            }
        }
    }

    /**
     * General form used for kinds 0, 1, 3 and 4; the argument order differs from the constructor
     * below only in where flag sits.
     */
    public BatteryRowLambda(Object captured, boolean flag, int kind) {
        this.kind = kind;
        this.captured = captured;
        this.flag = flag;
    }

    /**
     * Always selects the enabled-dot branch, storing the modifier as captured.
     */
    public BatteryRowLambda(boolean flag, Modifier modifier, int unused) {
        this.kind = 2;
        this.flag = flag;
        this.captured = modifier;
    }

    /**
     * Same fields as the Object-first constructor, with flag first; kind is taken as given and not
     * checked against captured.
     */
    public BatteryRowLambda(boolean flag, Object captured, int kind) {
        this.kind = kind;
        this.flag = flag;
        this.captured = captured;
    }
}
