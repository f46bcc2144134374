/*
 * Carries one typed tag with the current tag list and two callbacks, and on invoke passes them to
 * AppLinksKt.TagPicker$add. Both kinds make the identical call, so kind does not change the
 * outcome. All values are fixed when the object is built, so the list and tag reflect that moment.
 */
package com.ixlaren.drop.ui.market;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

/** Hands the typed tag to the tag picker's add step. */
public final class MarketPublishBitsTagAdd implements Function0 {
    public final int kind;
    /**
     * Given second to the constructor but passed last to TagPicker$add.
     */
    public final String tag;
    /**
     * The tag list as it was when this callback was created; handed on as the first argument.
     */
    public final List items;
    public final Function1 onChange;
    public final Function1 onAdded;

    public MarketPublishBitsTagAdd(int kind, String tag, List items, Function1 onChange,
            Function1 onAdded) {
        this.kind = kind;
        this.tag = tag;
        this.items = items;
        this.onChange = onChange;
        this.onAdded = onAdded;
    }

    @Override
    public final Object invoke() {
        switch (kind) {
            case 0:
                {
                    Function1 change = onChange;
                    Function1 added = onAdded;
                    // The argument order here is items, onChange, onAdded, tag, which differs from
                    // the constructor's order, so keep the two in step when changing either.
                    AppLinksKt.TagPicker$add(items, change, added, tag);
                    break;
                }
            default:
                {
                    Function1 change = onChange;
                    Function1 added = onAdded;
                    AppLinksKt.TagPicker$add(items, change, added, tag);
                    break;
                }
        }
        return Unit.INSTANCE;
    }
}
