/*
 * Lambda that re-renders the whole pick page. Invoke hands its nine captured values to
 * PickRowKt.PickPage together with the composer it receives. Those values are the selected key and
 * key set, the filter text, the NSFW model and its state, and the toggle, model-action, select and
 * next callbacks. No state changes here: each call redraws from the values fixed at construction.
 */
package com.ixlaren.drop.ui.onboarding;

import androidx.compose.runtime.AnchoredGroupPath;
import androidx.compose.runtime.ComposerImpl;

import com.ixlaren.drop.capture.nsfw.ModelState;
import com.ixlaren.drop.capture.nsfw.NsfwModel;

import java.util.Set;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

public final class PickPageScreen implements Function2 {
    public final String selectedKey;
    public final Set selectedKeys;
    public final String filterText;
    public final Function1 onToggle;
    public final NsfwModel model;
    public final ModelState modelState;
    public final Function2 onModelAction;
    public final Function1 onSelect;
    public final Function0 onNext;
    /**
     * Constructor arguments are stored in the same order that PickPage takes them.
     */
    public PickPageScreen(String str, Set set, String str2, Function1 function1, NsfwModel nsfwModel, ModelState modelState, Function2 function2, Function1 function12, Function0 function0, int i) { this.selectedKey = str; this.selectedKeys = set; this.filterText = str2; this.onToggle = function1; this.model = nsfwModel; this.modelState = modelState; this.onModelAction = function2; this.onSelect = function12; this.onNext = function0; }
    @Override
    public final Object invoke(Object p0, Object p1) {
        ComposerImpl $composer = (ComposerImpl) p0;
        ((Number) p1).intValue();
        // Flags from p1 are ignored. PickPage receives flags built from a fixed constant through
        // updateChangedFlags.
        int $changed = AnchoredGroupPath.updateChangedFlags(113246209);
        PickRowKt.PickPage(this.selectedKey, this.selectedKeys, this.filterText, this.onToggle, this.model, this.modelState, this.onModelAction, this.onSelect, this.onNext, $composer, $changed);
        return Unit.INSTANCE;
    }
}
