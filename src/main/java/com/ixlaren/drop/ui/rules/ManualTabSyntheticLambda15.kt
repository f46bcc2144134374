/*
 * Recomposes one of six composables with the arguments captured for it. Each public constructor
 * fixes kind at a value from 0 to 5 and packs its arguments into the shared generic fields. invoke
 * casts those fields back and calls the matching composable with the composer it is given. The
 * primary constructor is private, so kind only takes those six values, and the else branch serves
 * kind 5.
 */
package com.ixlaren.drop.ui.rules

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.ComposableLambdaImpl
import androidx.compose.runtime.updateChangedFlags
import androidx.compose.ui.Modifier

import com.ixlaren.drop.core.data.SettingsRepository
import com.ixlaren.drop.core.model.Profile
import com.ixlaren.drop.online.control.ControlSettings
import com.ixlaren.drop.ui.DropAppActions
import com.ixlaren.drop.ui.components.CenterSheetSlot
import com.ixlaren.drop.ui.components.MarketCard
import com.ixlaren.drop.ui.control.FriendsAudience
import com.ixlaren.drop.ui.rules.editor.VerbColumn
import com.ixlaren.drop.ui.rules.setups.AffirmForm
import com.ixlaren.drop.ui.rules.setups.AffirmValues
import com.ixlaren.drop.ui.rules.setups.NsfwVocab

// Restart lambda shared by several composables; [kind] picks which one is
// recomposed with the captured arguments.
class ManualTabSyntheticLambda15 private constructor(
    val kind: Int,
    val first: Any?,
    val second: Any?,
    val third: Any?,
    val fourth: Any?,
    val function: Function<*>,
    val fifth: Any?,
    val flags: Int
) : (Composer, Int) -> Unit {

    /**
     * Kind 4 keeps the values in parameter order, with onSelect in function and onDismiss in
     * fifth, so VerbColumn receives them exactly as given here.
     */
    constructor(
        scope: RowScope, items: ArrayList<*>, entries: List<*>, selected: Set<*>,
        onSelect: Function1<*, *>, onDismiss: Function0<*>, flags: Int
    ) : this(4, scope, items, entries, selected, onSelect, onDismiss, flags)

    /**
     * Kind 3 stores onChange in function instead of third. invoke puts function back in third
     * position, so FriendsAudience still gets settings, friends, onChange, onAdd, onRemove and
     * onDismiss in this order.
     */
    constructor(
        settings: ControlSettings, friends: List<*>, onChange: Function1<*, *>,
        onAdd: Function1<*, *>, onRemove: Function1<*, *>, onDismiss: Function0<*>, flags: Int
    ) : this(3, settings, friends, onAdd, onRemove, onChange, onDismiss, flags)

    /**
     * Kind 0 moves modifier into fifth and onViewBinds into function. invoke swaps them back, so
     * ManualTab sees modifier before onViewBinds, matching this constructor.
     */
    constructor(
        rules: RulesViewModel, actions: DropAppActions, profile: Profile,
        settings: SettingsRepository.Settings, modifier: Modifier, onViewBinds: Function1<*, *>, flags: Int
    ) : this(0, rules, actions, profile, settings, onViewBinds, modifier, flags)

    /**
     * Kind 5 parks onValuesChange in function and shifts vocab, entries and onPick up one field
     * each. The else branch restores the order for AffirmForm.
     */
    constructor(
        values: AffirmValues, onValuesChange: Function1<*, *>, vocab: NsfwVocab, entries: Map<*, *>,
        onPick: Function2<*, *, *>, content: ComposableLambdaImpl, flags: Int
    ) : this(5, values, vocab, entries, onPick, onValuesChange, content, flags)

    /**
     * Kind 2 sends modifier to fifth and trailing to function, and MarketCard again receives
     * modifier right after title.
     */
    constructor(
        title: String, modifier: Modifier, subtitle: String, onClick: Function0<*>,
        leading: Function2<*, *, *>, trailing: Function3<*, *, *, *>, flags: Int
    ) : this(2, title, subtitle, onClick, leading, trailing, modifier, flags)

    /**
     * Kind 1 fills first to fourth with title, onDismiss, subtitle and header, puts content in
     * function and puts modifier in fifth.
     */
    constructor(
        title: String, onDismiss: Function0<*>, modifier: Modifier, subtitle: String,
        header: Function2<*, *, *>, content: ComposableLambdaImpl, flags: Int
    ) : this(1, title, onDismiss, subtitle, header, content, modifier, flags)

    /**
     * The incoming changed value is not passed on. Every branch instead ORs the captured flags
     * with 1 and passes the result through updateChangedFlags.
     */
    override fun invoke(composer: Composer, changed: Int) {
        // Each cast matches the type the corresponding typed constructor stored in that field.
        when (kind) {
            0 -> ManualTab(
                first as RulesViewModel,
                second as DropAppActions,
                third as Profile,
                fourth as SettingsRepository.Settings,
                fifth as Modifier,
                function as Function1<*, *>,
                composer,
                updateChangedFlags(flags or 1)
            )
            1 -> CenterSheetSlot(
                first as String,
                second as Function0<*>,
                fifth as Modifier,
                third as String,
                fourth as Function2<*, *, *>,
                function as ComposableLambdaImpl,
                composer,
                updateChangedFlags(flags or 1)
            )
            2 -> MarketCard(
                first as String,
                fifth as Modifier,
                second as String,
                third as Function0<*>,
                fourth as Function2<*, *, *>,
                function as Function3<*, *, *, *>,
                composer,
                updateChangedFlags(flags or 1)
            )
            3 -> FriendsAudience(
                first as ControlSettings,
                second as List<*>,
                function as Function1<*, *>,
                third as Function1<*, *>,
                fourth as Function1<*, *>,
                fifth as Function0<*>,
                composer,
                updateChangedFlags(flags or 1)
            )
            4 -> VerbColumn(
                first as RowScope,
                second as ArrayList<*>,
                third as List<*>,
                fourth as Set<*>,
                function as Function1<*, *>,
                fifth as Function0<*>,
                composer,
                updateChangedFlags(flags or 1)
            )
            else -> AffirmForm(
                first as AffirmValues,
                function as Function1<*, *>,
                second as NsfwVocab,
                third as Map<*, *>,
                fourth as Function2<*, *, *>,
                fifth as ComposableLambdaImpl,
                composer,
                updateChangedFlags(flags or 1)
            )
        }
    }
}
