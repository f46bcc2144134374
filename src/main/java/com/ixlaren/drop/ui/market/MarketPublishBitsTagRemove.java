/*
 * Builds the tag list without one tag and reports it through onResult. Both kinds make the same
 * call. The stored list itself is not changed; the callback gets a new list.
 */
package com.ixlaren.drop.ui.market;

import java.util.List;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

/** Reports the tag list without the given tag. */
public final class MarketPublishBitsTagRemove implements Function0 {
    public final int kind;
    public final Function1 onResult;
    public final List items;
    /**
     * The tag to drop; note that the constructor takes it before the list, unlike the field order.
     */
    public final String item;

    public MarketPublishBitsTagRemove(int kind, String item, List items, Function1 onResult) {
        this.kind = kind;
        this.onResult = onResult;
        this.items = items;
        this.item = item;
    }

    @Override
    public final Object invoke() {
        switch (kind) {
            case 0:
                {
                    // Kotlin's minus removes only the first match. Example: [a, b, a] minus a
                    // gives [b, a]. A tag that is not in the list gives a new list with the same
                    // contents.
                    List remaining = CollectionsKt.minus(items, item);
                    // onResult is the only output; nothing else is updated here.
                    onResult.invoke(remaining);
                    break;
                }
            default:
                {
                    List remaining = CollectionsKt.minus(items, item);
                    onResult.invoke(remaining);
                    break;
                }
        }
        return Unit.INSTANCE;
    }
}
