/*
 * Packs the arguments of one of seven composable calls into three untyped slots, two Ints and a
 * Boolean, so one class can replay any of them. Each constructor sets or takes classId and chooses
 * which argument lands in which slot. invoke then casts the slots back by classId, so a slot must
 * hold the type its branch expects or the cast throws at composition.
 */
package com.ixlaren.drop.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.ixlaren.drop.ui.components.AddRow
import com.ixlaren.drop.ui.components.FrostMenu
import com.ixlaren.drop.ui.components.StatusDot
import com.ixlaren.drop.ui.components.StatusTone
import com.ixlaren.drop.ui.effects.EffectIcon
import com.ixlaren.drop.ui.effects.EffectPreview
import com.ixlaren.drop.ui.market.AppLink
import com.ixlaren.drop.ui.rules.setups.NsfwVocab
import com.ixlaren.drop.ui.rules.setups.PartsRows
import kotlinx.serialization.json.JsonObject

// Re-runs one composable with its captured arguments; classId selects which one.
class DropAppKtLambda31 private constructor(
    public val classId: Int,
    public val number: Int,
    public val first: Any?,
    public val secondNumber: Int,
    public val flag: Boolean,
    public val second: Any?,
    public val third: Any?,
) {
    // The trailing argument is accepted but not stored.
    public constructor(number: Int, link: AppLink, secondNumber: Int, flag: Boolean, text: String, onClick: () -> Unit, changed: Int) : this(
        0,
        number,
        link,
        secondNumber,
        flag,
        text,
        onClick
    )

    /**
     * Takes id 6, which invoke handles in its else branch. changed lands in number and defaults in
     * secondNumber, but that branch passes only the vocab, the set, the flag and onToggle.
     */
    public constructor(vocab: NsfwVocab, selected: Set<*>, flag: Boolean, onToggle: (String) -> Unit, changed: Int, defaults: Int) : this(
        6,
        changed,
        vocab,
        defaults,
        flag,
        selected,
        onToggle
    )

    /**
     * The caller picks classId, so this form serves ids 1, 4 and 5. text always goes to second,
     * but first and third depend on the id: for 4, first is the JsonObject and third the Modifier,
     * while for 1 and 5 first is the Modifier.
     */
    public constructor(text: String, first: Any?, third: Any?, flag: Boolean, changed: Int, defaults: Int, classId: Int) : this(
        classId,
        changed,
        first,
        defaults,
        flag,
        text,
        third
    )

    public constructor(text: String, onClick: () -> Unit, modifier: Modifier, flag: Boolean, changed: Int, defaults: Int) : this(
        2,
        changed,
        modifier,
        defaults,
        flag,
        text,
        onClick
    )

    /**
     * content is stored in second and onDismiss in third, and the FrostMenu branch reads them back
     * in that order.
     */
    public constructor(flag: Boolean, onDismiss: () -> Unit, modifier: Modifier, content: @Composable () -> Unit, changed: Int, defaults: Int) : this(
        3,
        changed,
        modifier,
        defaults,
        flag,
        content,
        onDismiss
    )

    @Suppress("UNCHECKED_CAST")
    @Composable
    public operator fun invoke() {
        // Any id other than 0 through 5, including the 6 set by the NsfwVocab constructor, reaches
        // PartsRows.
        when (this.classId) {
            // Only this branch reads number and secondNumber; the others use just the slots and
            // the flag.
            0 -> DropApp(number, this.first as AppLink, secondNumber, flag, this.second as String, this.third as () -> Unit)
            1 -> StatusDot(this.second as String, this.first as Modifier, this.third as StatusTone, flag)
            2 -> AddRow(this.second as String, this.third as () -> Unit, this.first as Modifier, flag)
            3 -> FrostMenu(flag, this.third as () -> Unit, this.first as Modifier, this.second as @Composable () -> Unit)
            4 -> EffectPreview(this.second as String, this.first as JsonObject, this.third as Modifier, flag)
            5 -> EffectIcon(this.second as String, this.first as Modifier, this.third as String, flag)
            else -> PartsRows(this.first as NsfwVocab, this.second as Set<*>, flag, this.third as (String) -> Unit)
        }
    }
}
