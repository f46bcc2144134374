/*
 * Draws a section heading for a lazy list, with a "See all" link that calls onSeeAll with the
 * subtitle value. Kind 0 shows the link only when subtitle is non-null; any other kind always
 * shows it. Link clicks are remembered and rebuilt only when onSeeAll or the subtitle changes.
 */
package com.ixlaren.drop.ui.market

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import com.ixlaren.drop.ui.components.SectionLabel

@Suppress("UNCHECKED_CAST")
class SectionLabelSlot(
    private val label: String,
    private val subtitle: String?,
    private val onSeeAll: (String) -> Unit,
    private val kind: Int,
) : Function3<LazyItemScope, Composer, Int, Unit> {
    override fun invoke(scope: LazyItemScope, composer: Composer, changed: Int) {
        when (kind) {
            0 -> {
                if (composer.shouldExecute((changed and 0x11) != 16, changed and 1)) {
                    // The "See all" link only shows when a key to open is given.
                    val key = subtitle
                    var onClick: (() -> Unit)? = null
                    val seeAll = if (key != null) "See all" else null
                    // The two group keys differ, so the composer can tell the link-present and
                    // link-absent shapes apart when subtitle switches between null and a value.
                    if (key == null) {
                        composer.startReplaceGroup(-1245201303)
                    } else {
                        composer.startReplaceGroup(-1245201302)
                        // The captured key is already known to be non-null here, so the click can
                        // pass it directly.
                        val invalid = composer.changed(onSeeAll) or composer.changed(key)
                        var remembered = composer.rememberedValue()
                        if (invalid || remembered === Composer.Empty) {
                            remembered = { onSeeAll(key) }
                            composer.updateRememberedValue(remembered)
                        }
                        onClick = remembered as () -> Unit
                    }
                    composer.endReplaceGroup()
                    // With a null subtitle, both the link text and its action are null.
                    SectionLabel(label, null, seeAll, onClick, false, composer, 0, 18)
                } else {
                    composer.skipToGroupEnd()
                }
            }
            else -> {
                if (composer.shouldExecute((changed and 0x11) != 16, changed and 1)) {
                    val key = subtitle
                    // This branch expects a non-null subtitle, which the remembered click asserts
                    // when it is invoked.
                    val invalid = composer.changed(onSeeAll) or composer.changed(key)
                    var remembered = composer.rememberedValue()
                    if (invalid || remembered === Composer.Empty) {
                        remembered = { onSeeAll(key!!) }
                        composer.updateRememberedValue(remembered)
                    }
                    SectionLabel(label, null, "See all", remembered as () -> Unit, false, composer, 384, 18)
                } else {
                    composer.skipToGroupEnd()
                }
            }
        }
    }
}
