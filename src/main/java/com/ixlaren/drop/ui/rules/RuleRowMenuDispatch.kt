/*
 * Holds every argument of a composable call in private fields and runs that call again when
 * invoked with a composer. One class serves RuleRowMenu and the other serves MarketDetailScreen.
 * Both pass updateChangedFlags(1) as the changed value.
 */
package com.ixlaren.drop.ui.rules

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags
import androidx.compose.ui.Modifier

import com.ixlaren.drop.core.model.Level
import com.ixlaren.drop.core.model.Rule
import com.ixlaren.drop.ui.market.MarketDetailScreen
import com.ixlaren.drop.ui.market.MarketViewModel

// Recomposes RuleRowMenu with the arguments it was first called with.
class RuleRowMenuDispatch(
    private val rule: Rule,
    private val currentLevelId: String?,
    private val levels: List<Level>,
    private val fireGate: FireGate?,
    private val onEdit: () -> Unit,
    private val onFire: (FireGate) -> Unit,
    private val onEnabledChange: (Boolean) -> Unit,
    private val onMakeSequence: () -> Unit,
    private val onMoveLevel: (Level) -> Unit,
    private val onDelete: () -> Unit,
    private val modifier: Modifier,
    changed: Int
) : Function2<Composer, Int, Unit> {
    /**
     * Calls RuleRowMenu again with the stored rule, level id, levels, gate, callbacks and
     * modifier, in the order they were received, drawing into the given composer.
     */
    override fun invoke(composer: Composer, changed: Int) {
        RuleRowMenu(this.rule, this.currentLevelId, this.levels, this.fireGate, this.onEdit, this.onFire, this.onEnabledChange, this.onMakeSequence, this.onMoveLevel, this.onDelete, this.modifier, composer, updateChangedFlags(1))
    }
}

// Recomposes MarketDetailScreen with the arguments it was first called with.
class MarketDetailScreenDispatch(
    private val model: MarketViewModel,
    private val itemId: String,
    private val onSelect: (String) -> Unit,
    private val onOpen: (String) -> Unit,
    private val onBack: () -> Unit,
    private val title: String,
    private val onImport: () -> Unit,
    private val onShare: (String) -> Unit,
    private val onRefresh: () -> Unit,
    private val onReport: (String) -> Unit,
    private val onTagClick: (String) -> Unit,
    changed: Int
) : Function2<Composer, Int, Unit> {
    /**
     * Calls MarketDetailScreen again with the stored model, item id, title and callbacks, drawing
     * into the given composer.
     */
    override fun invoke(composer: Composer, changed: Int) {
        MarketDetailScreen(this.model, this.itemId, this.onSelect, this.onOpen, this.onBack, this.title, this.onImport, this.onShare, this.onRefresh, this.onReport, this.onTagClick, composer, updateChangedFlags(1))
    }
}
