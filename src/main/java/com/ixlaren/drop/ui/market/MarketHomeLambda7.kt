/*
 * Composes the market area for one navigation page. That is a detail, user, shares, creator-sync
 * or publish screen, or the storefront when the page is null or the catalogue, and an optional
 * effect sheet follows it. Callbacks for each screen are cached in the composer's remembered slots
 * and rebuilt only when the values they capture report a change. The storefront's tab, title,
 * subtitle and compact flag are read from captured snapshot states, so changes to those states
 * recompose this body. An unexpected page type throws after its group is closed.
 */
package com.ixlaren.drop.ui.market

import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.ParcelableSnapshotMutableIntState
import androidx.compose.runtime.State
import com.ixlaren.drop.BootstrapOnlineMessageRef
import com.ixlaren.drop.ui.DropAppActions
import com.ixlaren.drop.ui.DropAppLambda2
import com.ixlaren.drop.ui.DropAppLambda24
import com.ixlaren.drop.ui.DropAppLambda32
import com.ixlaren.drop.ui.home.HomeScreenLambda1
import com.ixlaren.drop.ui.home.HomeScreenOpenAccountRef
import com.ixlaren.drop.ui.rules.RulesHomeLambda1
import com.ixlaren.drop.ui.theme.BackdropLambda1

/**
 * The snapshot states are shared with the callbacks built below, which receive the same holder
 * objects. A change made through a callback therefore shows up when this body next reads the
 * state.
 */
class MarketHomeLambda7(
    private val page: MarketPage?,
    private val model: MarketViewModel,
    private val function: (Any?) -> Any?,
    private val actions: DropAppActions,
    private val detailText: MutableState<String?>,
    private val onDone: () -> Any?,
    private val onBack: () -> Any?,
    private val sortState: ParcelableSnapshotMutableIntState,
    private val queryState: MutableState<String>,
    private val categoryState: MutableState<String>,
    private val browseState: State<MarketViewModel.BrowseUi>,
    private val inStockState: MutableState<Boolean>,
    private val effectState: MutableState<String?>,
) : (Any?, Any?) -> Any? {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(p1: Any?, p2: Any?): Any? {
        val composer = p1 as ComposerImpl
        val changed = p2 as Int
        // shouldExecute decides from these two values whether the body runs. For example, changed
        // = 2 gives false and 0, and changed = 3 gives true and 1. When it does not run,
        // skipToGroupEnd keeps the previous output.
        if (composer.shouldExecute((changed and 3) != 2, changed and 1)) {
            val page = this.page
            val model = this.model
            val function = this.function
            val actions = this.actions
            val onDone = this.onDone
            val empty = Composer.Empty
            // Each callback is remembered and only rebuilt when one of its captured values changed.
            if (page is MarketPage.Detail) {
                // Each page type opens a replace group with its own key, so a switch of page drops
                // the previous page's remembered slots instead of reusing them for different
                // callbacks.
                composer.startReplaceGroup(-727125553)
                val id = page.id
                val openChanged = composer.changed(function)
                // Slots are read in call order, so each remember block must run on every pass
                // through its branch. Skipping one conditionally would give later callbacks the
                // wrong cached value.
                var onOpen = composer.rememberedValue()
                if (openChanged || onOpen === empty) {
                    onOpen = MarketHomeLambda18(0, function)
                    composer.updateRememberedValue(onOpen)
                }
                // onOpen, onOpenOther and onNavigate are built from the same function but are
                // separate slots holding different MarketHomeLambda18 ids.
                val openOtherChanged = composer.changed(function)
                var onOpenOther = composer.rememberedValue()
                if (openOtherChanged || onOpenOther === empty) {
                    onOpenOther = MarketHomeLambda18(11, function)
                    composer.updateRememberedValue(onOpenOther)
                }
                // changedInstance compares actions by identity rather than by equals.
                val accountChanged = composer.changedInstance(actions)
                var onOpenAccount = composer.rememberedValue()
                if (accountChanged || onOpenAccount === empty) {
                    onOpenAccount = HomeScreenOpenAccountRef(
                        0, actions, DropAppActions::class.java, "openAccount", "openAccount()V", 0, 0, 20,
                    )
                    composer.updateRememberedValue(onOpenAccount)
                }
                val detailText = this.detailText
                // Reading detailText.value subscribes this body to the text. The clear callback
                // captures the holder, not the string, so it stays valid when the text changes.
                val text = detailText.value
                val clearChanged = composer.changed(detailText)
                var onClearText = composer.rememberedValue()
                if (clearChanged || onClearText === empty) {
                    onClearText = HomeScreenLambda1(22, detailText)
                    composer.updateRememberedValue(onClearText)
                }
                val navigateChanged = composer.changed(function)
                var onNavigate = composer.rememberedValue()
                if (navigateChanged || onNavigate === empty) {
                    onNavigate = MarketHomeLambda18(12, function)
                    composer.updateRememberedValue(onNavigate)
                }
                val onBack = this.onBack
                // `or` does not short-circuit, so both checks always run and each records its
                // parameter in the slot table. With `||`, the second check would be skipped after
                // a true first one and later slots would fall out of step.
                val actionChanged = composer.changedInstance(model) or composer.changed(onBack)
                var onAction = composer.rememberedValue()
                if (actionChanged || onAction === empty) {
                    // onAction and onStems share the same inputs but use different
                    // MarketHomeLambda30 modes, 0 and 1.
                    onAction = MarketHomeLambda30(model, onBack, 0)
                    composer.updateRememberedValue(onAction)
                }
                val stemsChanged = composer.changedInstance(model) or composer.changed(onBack)
                var onStems = composer.rememberedValue()
                if (stemsChanged || onStems === empty) {
                    onStems = MarketHomeLambda30(model, onBack, 1)
                    composer.updateRememberedValue(onStems)
                }
                MarketDetailScreen(
                    model,
                    id,
                    onOpen as (Any?) -> Any?,
                    onOpenOther as (Any?) -> Any?,
                    onOpenAccount as () -> Any?,
                    text,
                    onClearText as () -> Any?,
                    onNavigate as (Any?) -> Any?,
                    onDone,
                    onAction as (Any?) -> Any?,
                    onStems as (Any?) -> Any?,
                    composer,
                    0,
                )
                composer.end(false)
            } else if (page is MarketPage.User) {
                composer.startReplaceGroup(-727108319)
                val openChanged = composer.changed(function)
                var onOpen = composer.rememberedValue()
                if (openChanged || onOpen === empty) {
                    onOpen = MarketHomeLambda18(13, function)
                    composer.updateRememberedValue(onOpen)
                }
                MarketUserScreen(model, onOpen as (Any?) -> Any?, composer, 0)
                composer.end(false)
            } else if (page is MarketPage.Mine) {
                composer.startReplaceGroup(-727105224)
                val openChanged = composer.changed(function)
                var onOpen = composer.rememberedValue()
                if (openChanged || onOpen === empty) {
                    onOpen = MarketHomeLambda18(14, function)
                    composer.updateRememberedValue(onOpen)
                }
                val openOtherChanged = composer.changed(function)
                var onOpenOther = composer.rememberedValue()
                if (openOtherChanged || onOpenOther === empty) {
                    onOpenOther = MarketHomeLambda18(15, function)
                    composer.updateRememberedValue(onOpenOther)
                }
                val accountChanged = composer.changedInstance(actions)
                var onOpenAccount = composer.rememberedValue()
                if (accountChanged || onOpenAccount === empty) {
                    onOpenAccount = HomeScreenOpenAccountRef(
                        0, actions, DropAppActions::class.java, "openAccount", "openAccount()V", 0, 0, 18,
                    )
                    composer.updateRememberedValue(onOpenAccount)
                }
                val navigateChanged = composer.changed(function)
                var onNavigate = composer.rememberedValue()
                if (navigateChanged || onNavigate === empty) {
                    onNavigate = MarketHomeLambda18(16, function)
                    composer.updateRememberedValue(onNavigate)
                }
                MarketSharesScreen(
                    model,
                    onOpen as (Any?) -> Any?,
                    onOpenOther as (Any?) -> Any?,
                    onOpenAccount as () -> Any?,
                    onNavigate as (Any?) -> Any?,
                    composer,
                    0,
                )
                composer.end(false)
            } else if (page is MarketPage.CreatorSync) {
                composer.startReplaceGroup(-727096310)
                val listingId = page.listingId
                // syncTitle is called again on every composition of this branch, and its result is
                // not cached in a slot.
                val title = syncTitle(model, listingId)
                val messageChanged = composer.changedInstance(actions)
                var onMessage = composer.rememberedValue()
                if (messageChanged || onMessage === empty) {
                    // onMessage refers to actions.message, which takes a String, and is cached per
                    // actions instance.
                    onMessage = BootstrapOnlineMessageRef(
                        1, actions, DropAppActions::class.java, "message", "message(Ljava/lang/String;)V", 0, 0, 25,
                    )
                    composer.updateRememberedValue(onMessage)
                }
                MarketCreatorSyncPage(listingId, title, onMessage as (Any?) -> Any?, composer, 0)
                composer.end(false)
            } else if (page is MarketPage.Publish) {
                composer.startReplaceGroup(-727089968)
                // The publish screen receives onDone for both of its callback parameters.
                MarketPublishScreen(model, page.entry, onDone, onDone, composer, 0)
                composer.end(false)
            } else {
                // Only a missing page or the catalogue falls through to the storefront.
                if (page != null && page !is MarketPage.Catalogue) {
                    // The group is opened and closed before the throw, so the composer's group
                    // nesting stays balanced when the exception leaves this body.
                    composer.startReplaceGroup(-727124780)
                    composer.end(false)
                    throw NoWhenBranchMatchedException()
                }
                composer.startReplaceGroup(-1064733635)
                val sortState = this.sortState
                // Storefront's tab index is the integer held in sortState.
                val tab = sortState.intValue
                val queryState = this.queryState
                val browseState = this.browseState
                // Example: with sortState at 1 and queryState holding "lamp", the title is "lamp".
                // At any other sortState value the title is the query stored in the browse UI
                // state, whatever queryState holds.
                val title = if (sortState.intValue == 1) queryState.value else browseState.value.query
                val categoryState = this.categoryState
                val subtitle = categoryState.value
                val inStockState = this.inStockState
                val compact = inStockState.value
                val accountChanged = composer.changedInstance(actions)
                var onClose = composer.rememberedValue()
                if (accountChanged || onClose === empty) {
                    // The slot named onClose holds a reference to actions.openAccount and is
                    // passed as Storefront's last callback.
                    onClose = HomeScreenOpenAccountRef(
                        0, actions, DropAppActions::class.java, "openAccount", "openAccount()V", 0, 0, 19,
                    )
                    composer.updateRememberedValue(onClose)
                }
                // In this storefront branch, each slot's change checks cover exactly the values
                // passed to its lambda. Here BackdropLambda1 captures sortState and the model.
                val tabChanged = composer.changed(sortState) or composer.changedInstance(model)
                var onTab = composer.rememberedValue()
                if (tabChanged || onTab === empty) {
                    onTab = BackdropLambda1(model, sortState, 4)
                    composer.updateRememberedValue(onTab)
                }
                val shareChanged = composer.changed(sortState) or composer.changed(queryState) or
                    composer.changedInstance(model)
                var onShare = composer.rememberedValue()
                if (shareChanged || onShare === empty) {
                    onShare = DropAppLambda32(model, sortState, queryState, 16)
                    composer.updateRememberedValue(onShare)
                }
                val openChanged = composer.changed(sortState)
                var onOpen = composer.rememberedValue()
                if (openChanged || onOpen === empty) {
                    onOpen = RulesHomeLambda1(2, sortState)
                    composer.updateRememberedValue(onOpen)
                }
                val filterChanged = composer.changed(categoryState)
                var onFilter = composer.rememberedValue()
                if (filterChanged || onFilter === empty) {
                    onFilter = DropAppLambda2(23, categoryState)
                    composer.updateRememberedValue(onFilter)
                }
                val backChanged = composer.changed(queryState) or composer.changed(browseState) or
                    composer.changed(sortState) or composer.changedInstance(model)
                var onBack = composer.rememberedValue()
                // The new lambda is stored before it is assigned, which leaves the same slot
                // contents as the other blocks.
                if (backChanged || onBack === empty) {
                    val lambda = DropAppLambda24(model, browseState, queryState, sortState, 9)
                    composer.updateRememberedValue(lambda)
                    onBack = lambda
                }
                val infoChanged = composer.changed(inStockState)
                var onInfo = composer.rememberedValue()
                if (infoChanged || onInfo === empty) {
                    onInfo = DropAppLambda2(24, inStockState)
                    composer.updateRememberedValue(onInfo)
                }
                val retryChanged = composer.changed(function)
                var onRetry = composer.rememberedValue()
                if (retryChanged || onRetry === empty) {
                    onRetry = MarketHomeLambda18(10, function)
                    composer.updateRememberedValue(onRetry)
                }
                Storefront(
                    model,
                    tab,
                    onTab as (Any?) -> Any?,
                    title,
                    onShare as (Any?) -> Any?,
                    onOpen as (Any?) -> Any?,
                    subtitle,
                    onFilter as (Any?) -> Any?,
                    onBack as () -> Any?,
                    compact,
                    onInfo as (Any?) -> Any?,
                    onRetry as (Any?) -> Any?,
                    onClose as () -> Any?,
                    composer,
                    0,
                )
                composer.end(false)
            }
            val effectState = this.effectState
            val effect = effectState.value
            // The effect sheet comes after whichever page was chosen. Its group key differs for a
            // null and a non-null effect, so the dismiss slot is dropped when the effect clears
            // and is created again when a new effect appears.
            if (effect == null) {
                composer.startReplaceGroup(-1063349300)
            } else {
                composer.startReplaceGroup(-1063349299)
                val dismissChanged = composer.changed(effectState)
                var onDismiss = composer.rememberedValue()
                if (dismissChanged || onDismiss === empty) {
                    // Dismissal works through the effectState holder, so this callback is rebuilt
                    // only when a different holder is passed in.
                    onDismiss = HomeScreenLambda1(21, effectState)
                    composer.updateRememberedValue(onDismiss)
                }
                MarketEffectSheetHost(model, effect, onDismiss as () -> Any?, composer, 0)
            }
            // This one end call closes whichever of the two effect groups was opened.
            composer.end(false)
        } else {
            // When the body does not run, the output from the last composition stays in place,
            // including the remembered callbacks and the effect sheet.
            composer.skipToGroupEnd()
        }
        return Unit
    }
}
