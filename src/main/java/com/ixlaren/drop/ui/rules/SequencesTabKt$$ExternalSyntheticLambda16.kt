/*
 * Builds the contents of a lazy list for one of two screens, chosen by $r8$classId, which each
 * constructor fixes along with the captured values. invoke is handed the list's
 * LazyListIntervalContent and registers items on it one after another, so the call order inside
 * each branch is the order on screen. Branch 0 first lets the stored callback add its own items,
 * then adds a keyed note, one row per list element and a keyed trailing new-sequence item. The
 * other branch adds three items with a null key that share the profile, list, model and state.
 */
package com.ixlaren.drop.ui.rules

import androidx.compose.foundation.lazy.LazyListIntervalContent
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.internal.ComposableLambdaImpl
import androidx.datastore.core.`SimpleActor$1`

import com.ixlaren.drop.core.model.Profile
import com.ixlaren.drop.market.PublicProfile
import com.ixlaren.drop.ui.`DropAppKt$DropApp$actions$1$1`
import com.ixlaren.drop.ui.components.`KitKt$$ExternalSyntheticLambda4`
import com.ixlaren.drop.ui.market.`MarketUserScreenKt$$ExternalSyntheticLambda2`
import com.ixlaren.drop.ui.market.MarketViewModel

import kotlin.coroutines.`CombinedContext$$ExternalSyntheticLambda0`

class `SequencesTabKt$$ExternalSyntheticLambda16` : Function1<Any?, Any?> {
    // Selects which of the merged lambda bodies runs in invoke
    @JvmField val `$r8$classId`: Int
    /**
     * Holds a Profile for branch 0 and a PublicProfile for branch 1, and invoke casts it to match
     * its branch, so the constructor and class id must agree or the cast throws.
     */
    @JvmField val `f$2`: Any?
    @JvmField val `f$5`: MutableState<*>
    @JvmField val `f$1`: List<*>
    @JvmField val `f$3`: Any?
    @JvmField val `f$0`: Function1<Any?, Any?>
    /**
     * Only branch 0 reads this second state holder through the row content, and branch 1 gives it
     * to the last item only.
     */
    @JvmField val `f$6`: MutableState<*>
    /**
     * Holds the RulesViewModel in branch 0 but the item callback in branch 1, so its meaning
     * depends on the class id alone.
     */
    @JvmField val `f$4`: Any?

    constructor(
        profile: PublicProfile,
        headerState: MutableState<*>,
        list: List<*>,
        model: MarketViewModel,
        headerCallback: Function1<Any?, Any?>,
        itemsState: MutableState<*>,
        itemCallback: Function1<*, *>
    ) {
        `$r8$classId` = 1
        `f$2` = profile
        `f$5` = headerState
        `f$1` = list
        `f$3` = model
        `f$0` = headerCallback
        `f$6` = itemsState
        `f$4` = itemCallback
    }

    override fun invoke(receiver: Any?): Any? {
        when (`$r8$classId`) {
            0 -> {
                val profile = `f$2` as Profile?
                val actions = `f$3` as `DropAppKt$DropApp$actions$1$1`?
                val model = `f$4` as RulesViewModel?
                val content = receiver as LazyListIntervalContent
                // Runs the caller's callback on the same content before anything else, so whatever
                // it registers appears above the note.
                `f$0`.invoke(content)
                LazyListIntervalContent.`item$default`(content, "note", RulesTabKt.`_lambda$_1522180785`, 2)
                val keySelector = `CombinedContext$$ExternalSyntheticLambda0`(13)
                val list = `f$1`
                // items receives this count together with wrappers that all capture the same list,
                // so with an empty list only the callback's items, the note and the new-sequence
                // item appear.
                val size = list.size
                val keys = `SimpleActor$1`(keySelector, list, 22)
                val contentTypes = `ManualTabKt$ManualTab$lambda$21$lambda$20$$inlined$itemsIndexed$default$2`(list,
                        7)
                // Every row gets the profile, actions, model and both MutableState holders, so all
                // rows share the same two state objects.
                val itemContent = `SequencesTabKt$SequencesTab$lambda$19$lambda$18$$inlined$itemsIndexed$default$3`(list,
                        profile, actions, model, `f$5`, `f$6`, 0)
                content.items(size, keys, contentTypes, ComposableLambdaImpl(itemContent, true, -1091073711))
                // The trailing item captures only actions, and it is registered last so it sits
                // below every row.
                val newSequenceItem = `RulesHomeKt$$ExternalSyntheticLambda7`(actions, 2)
                LazyListIntervalContent.`item$default`(content, "new-sequence",
                        ComposableLambdaImpl(newSequenceItem, true, -1724314248), 2)
            }
            else -> {
                // Any class id other than 0 lands here, although only the first constructor sets
                // 1.
                val profile = `f$2` as PublicProfile?
                val model = `f$3` as MarketViewModel?
                val function = `f$4` as Function1<*, *>?
                val content = receiver as LazyListIntervalContent
                val state = `f$5`
                // The header and the details item get the same state holder f$5, while f$6 goes
                // only to the list item.
                val headerItem = `RulesHomeKt$$ExternalSyntheticLambda6`(profile, state, 10)
                LazyListIntervalContent.`item$default`(content, null,
                        ComposableLambdaImpl(headerItem, true, 689503032), 3)
                val list = `f$1`
                // In this branch the stored callback f$0 is not run on the content; it is handed
                // to the details item instead.
                val detailsItem = `KitKt$$ExternalSyntheticLambda4`(profile, list, model, state, `f$0`)
                LazyListIntervalContent.`item$default`(content, null,
                        ComposableLambdaImpl(detailsItem, true, -1500669471), 3)
                val listItem = `MarketUserScreenKt$$ExternalSyntheticLambda2`(list, `f$6`, function, 0)
                LazyListIntervalContent.`item$default`(content, null,
                        ComposableLambdaImpl(listItem, true, 2042748672), 3)
            }
        }
        // Both branches only register items, so the result is always Unit.
        return Unit
    }

    constructor(
        addHeader: Function1<Any?, Any?>,
        list: List<*>,
        profile: Profile,
        actions: `DropAppKt$DropApp$actions$1$1`,
        model: RulesViewModel,
        rowState: MutableState<*>,
        otherRowState: MutableState<*>
    ) {
        `$r8$classId` = 0
        `f$0` = addHeader
        `f$1` = list
        `f$2` = profile
        `f$3` = actions
        `f$4` = model
        `f$5` = rowState
        `f$6` = otherRowState
    }
}
