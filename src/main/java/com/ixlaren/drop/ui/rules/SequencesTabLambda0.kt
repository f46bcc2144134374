/*
 * Bundles four separate composable bodies behind one three-argument function, choosing which one
 * runs by the classId each constructor sets. Each constructor writes its captured values into the
 * seven shared slot fields in its own order, and the matching branch of invoke casts them back to
 * the same types. A constructor's slot layout and its branch must therefore change together.
 * Branch 0 draws a share button and an actions menu. Branch 1 draws a scrollable include sheet
 * with a footer, branch 2 hosts an Android view with reload and failure handling, and any other id
 * draws speech and microphone settings rows.
 */
package com.ixlaren.drop.ui.rules

import ai.onnxruntime.`OrtUtil$$ExternalSyntheticOutline0`
import android.content.Context
import android.view.View
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.ImageKt
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxKt
import androidx.compose.foundation.layout.ColumnKt
import androidx.compose.foundation.layout.SizeKt
import androidx.compose.runtime.AnchoredGroupPath
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.internal.Utils_jvmKt
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.Modifier_jvmKt
import androidx.compose.ui.node.ComposeUiNode
import androidx.compose.ui.viewinterop.AndroidView_androidKt
import com.ixlaren.drop.core.data.SettingsRepository.Settings
import com.ixlaren.drop.market.SharePick
import com.ixlaren.drop.ui.DropAppLambda48
import com.ixlaren.drop.ui.components.FormatKt
import com.ixlaren.drop.ui.components.FrostIcons
import com.ixlaren.drop.ui.components.KitLambda15
import com.ixlaren.drop.ui.components.KitLambda4
import com.ixlaren.drop.ui.home.HomeScreenLambda1
import com.ixlaren.drop.ui.home.HomeScreenLambda9
import com.ixlaren.drop.ui.market.AppLinksKt
import com.ixlaren.drop.ui.market.MarketIncludeSheetLambda2
import com.ixlaren.drop.ui.market.MarketIncludeSheetLambda5
import com.ixlaren.drop.ui.market.MarketIncludeSheetLambda6
import com.ixlaren.drop.ui.online.TurnstileDelivery
import com.ixlaren.drop.ui.settings.HintsKt
import com.ixlaren.drop.ui.settings.SettingsDebugPageLambda5
import com.ixlaren.drop.ui.settings.SettingsViewModel
import com.ixlaren.drop.ui.theme.ThemeLambda3

/**
 * No branch of invoke reads the first argument; every branch expects the second to be a
 * ComposerImpl and the third an Int, and a wrong type fails with ClassCastException at the cast.
 */
class SequencesTabLambda0 : Function3<Any?, Any?, Any?, Unit> {
    // Selects which of the composable bodies invoke() runs
    val classId: Int
    /**
     * Holds a different captured value per constructor: Settings for id 3, SharePick for id 1, and
     * a String for ids 0 and 2.
     */
    val slot0: Any?
    val slot1: Any?
    val slot2: State<*>
    /**
     * slot3 to slot6 are untyped because each constructor stores different kinds of values in
     * them; invoke depends on classId to cast them correctly.
     */
    val slot3: Any?
    val slot4: Any?
    val slot5: Any?
    val slot6: Any?
    constructor(settings: Settings, model: SettingsViewModel, micTesting: MutableState<Boolean>, context: Context, launcher: ManagedActivityResultLauncher<*, *>, micHeard: MutableState<Boolean>, micStatus: MutableState<Boolean>) {
        // invoke only tests for 0, 1 and 2, so this id reaches the final else branch. micStatus
        // goes into slot2, the one slot typed as State, and that branch passes it on without a
        // cast.
        classId = 3
        slot0 = settings
        slot1 = model
        slot3 = micTesting
        slot4 = context
        slot5 = launcher
        slot6 = micHeard
        slot2 = micStatus
    }
    constructor(pick: SharePick, selectedRules: MutableState<Set<String>>, selectedManual: MutableState<Set<String>>, selectedSets: MutableState<Set<String>>, requiredEffectIds: Set<String>, onClose: Function0<Unit>, onConfirm: Function1<Any?, Unit>) {
        // onClose is kept in slot1 and onConfirm in slot6, out of parameter order; branch 1 reads
        // them back from exactly these slots.
        classId = 1
        slot0 = pick
        slot2 = selectedRules
        slot3 = selectedManual
        slot4 = selectedSets
        slot5 = requiredEffectIds
        slot1 = onClose
        slot6 = onConfirm
    }
    constructor(delivery: TurnstileDelivery, widgetState: MutableState<Boolean>, source: String, reloadKey: MutableState<Int>, loadFailed: MutableState<Boolean>, statusState: MutableState<Boolean>, onClose: Function0<Unit>) {
        // source is kept in slot0 and onClose in slot1, which are the slots branch 2 reads them
        // from.
        classId = 2
        slot3 = delivery
        slot2 = widgetState
        slot0 = source
        slot4 = reloadKey
        slot5 = loadFailed
        slot6 = statusState
        slot1 = onClose
    }
    constructor(name: String, onShare: Function0<Unit>, menuExpanded: MutableState<Boolean>, firstMenuAction: Function0<Unit>, secondMenuAction: Function0<Unit>, thirdMenuAction: Function0<Unit>, fourthMenuAction: Function0<Unit>) {
        // The slots here follow the parameter order one to one, which branch 0 mirrors when it
        // casts them back.
        classId = 0
        slot0 = name
        slot1 = onShare
        slot2 = menuExpanded
        slot3 = firstMenuAction
        slot4 = secondMenuAction
        slot5 = thirdMenuAction
        slot6 = fourthMenuAction
    }
    /**
     * Runs one branch per call and always returns Unit. In every branch, all slots are cast before
     * composition starts, so a slot holding the wrong type fails even when the composer then
     * skips.
     */
    override operator fun invoke(receiver: Any?, composerArg: Any?, changedArg: Any?): Unit {
        if (classId == 0) {
          val name = slot0 as String
          val onShare = slot1 as Function0<Unit>
          val menuExpanded = slot2 as MutableState<Boolean>
          val firstMenuAction = slot3 as Function0<Unit>
          val secondMenuAction = slot4 as Function0<Unit>
          val thirdMenuAction = slot5 as Function0<Unit>
          val fourthMenuAction = slot6 as Function0<Unit>
          val composer = composerArg as ComposerImpl
          val changed = changedArg as Int
          // The composer decides from the changed flags whether the body must run. When it need
          // not, skipToGroupEnd keeps the previous output and none of the captured values reach
          // new UI.
          if (!composer.shouldExecute(changed and 0x11 != 16, changed and 1)) {
            composer.skipToGroupEnd()
          } else {
            // The content description quotes the name in curly quotes; a name of Morning gives
            // Share “Morning”.
            FormatKt.FrostIconButton_PfoAEA0(
              FrostIcons.share,
              "Share \u201c" + name + "\u201d",
              onShare,
              null,
              null,
              0.0f,
              false,
              composer,
              6,
              120
            )
            // The box groups the more button with the menu that follows it, so both are emitted as
            // children of one layout node.
            val boxMeasurePolicy = BoxKt.maybeCachedBoxMeasurePolicy(Alignment.Companion.TopStart, false)
            val compoundKeyHash = composer.compoundKeyHash
            val currentCompositionLocalScope = composer.currentCompositionLocalScope()
            val materialize = Modifier_jvmKt.materializeModifier(composer, Modifier.Companion)
            val constructor = ComposeUiNode.Companion.Constructor
            // Emit the box node and apply its measure policy, locals and modifier
            composer.startReusableNode()
            if (composer.inserting)
              composer.createNode(constructor)
            else composer.useNode()
            AnchoredGroupPath.set_impl(composer, boxMeasurePolicy, ComposeUiNode.Companion.SetMeasurePolicy)
            AnchoredGroupPath.set_impl(composer, currentCompositionLocalScope, ComposeUiNode.Companion.SetResolvedCompositionLocals)
            val setCompositeKeyHash = ComposeUiNode.Companion.SetCompositeKeyHash
            // The composite key hash is written to the node only on first insertion or when the
            // remembered value differs from the current hash, so unchanged recompositions skip
            // that write.
            if (composer.inserting || composer.rememberedValue() != compoundKeyHash)
              `OrtUtil$$ExternalSyntheticOutline0`.m(compoundKeyHash, composer, compoundKeyHash, setCompositeKeyHash)
            AnchoredGroupPath.set_impl(composer, materialize, ComposeUiNode.Companion.SetModifier)
            val moreImageVector = FrostIcons.more
            // The Empty sentinel means no value has been remembered at this position yet. The
            // click lambda is therefore built once on first composition and reused afterwards.
            var rememberedValue = composer.rememberedValue()
            val empty = Composer.Companion.Empty
            if (rememberedValue === empty) {
              rememberedValue = RulesTabLambda7(20, menuExpanded)
              composer.updateRememberedValue(rememberedValue)
            }
            FormatKt.FrostIconButton_PfoAEA0(
              moreImageVector,
              "Sequence actions",
              rememberedValue as Function0<Unit>,
              null,
              null,
              0.0f,
              false,
              composer,
              438,
              120
            )
            // Reading menuExpanded.value here ties this body to that state, so changing it
            // recomposes the body and passes the new open flag to FrostMenu.
            val value = menuExpanded.value
            var rememberedValue2 = composer.rememberedValue()
            if (rememberedValue2 === empty) {
              rememberedValue2 = RulesTabLambda7(13, menuExpanded)
              composer.updateRememberedValue(rememberedValue2)
            }
            // The menu content is a remembered composable lambda that captures the four actions
            // and menuExpanded. Its fixed key keeps the same lambda object across recompositions.
            FormatKt.FrostMenu(
              value,
              rememberedValue2 as Function0<Unit>,
              null,
              Utils_jvmKt.rememberComposableLambda(
                1396475747,
                KitLambda4(firstMenuAction, secondMenuAction, thirdMenuAction, fourthMenuAction, menuExpanded, 11),
                composer
              ),
              composer,
              3120,
              4
            )
            // Closes the box node opened by startReusableNode; skipping this call would leave the
            // composer's group stack unbalanced.
            composer.end(true)
          }
          return Unit
        } else if (classId == 1) {
            val pick = slot0 as SharePick
            val selectedRules = slot2 as MutableState<Set<String>>
            val selectedManual = slot3 as MutableState<Set<String>>
            val selectedSets = slot4 as MutableState<Set<String>>
            val requiredEffectIds = slot5 as Set<String>
            val onClose = slot1 as Function0<Unit>
            val onConfirm = slot6 as Function1<Any?, Unit>
            val composer = composerArg as ComposerImpl
            val changed = changedArg as Int
            if (!composer.shouldExecute(changed and 0x11 != 16, changed and 1)) {
              composer.skipToGroupEnd()
            } else {
              // The sheet is driven by the pick's ruleIds, sets, manual and levels. Only the first
              // three decide whether the empty note appears.
              val ruleIds = pick.ruleIds
              val sets = pick.sets
              val manual = pick.manual
              // An empty profile still emits the column and footer; only the note is added. The
              // two replace-group keys keep the note and no-note cases in separate slot tables,
              // and the end call after it closes whichever group opened.
              if (ruleIds.isEmpty() && manual.isEmpty() && sets.isEmpty()) {
                composer.startReplaceGroup(-1423579913)
                FormatKt.Note("This profile is empty.", null, composer, 6, 2)
              } else composer.startReplaceGroup(-1425882035)
              composer.end(false)
              // Caps the list at 420 dp tall and makes it scroll, so long profiles scroll inside
              // the sheet while the footer below stays outside the scroll area.
              val modifier = ImageKt.`scroll$default`(
                SizeKt.`heightIn_VpY3zN4$default`(Modifier.Companion, 0.0f, 420f, 1),
                ImageKt.rememberScrollState(composer),
                true
              )
              val columnMeasurePolicy = ColumnKt.columnMeasurePolicy(Arrangement.Top, Alignment.Companion.Start, composer, 0)
              val compoundKeyHash = composer.compoundKeyHash
              val currentCompositionLocalScope = composer.currentCompositionLocalScope()
              val materialize = Modifier_jvmKt.materializeModifier(composer, modifier)
              val constructor = ComposeUiNode.Companion.Constructor
              // Emit the scrollable column node and apply its measure policy, locals and modifier
              composer.startReusableNode()
              if (composer.inserting)
                composer.createNode(constructor)
              else composer.useNode()
              AnchoredGroupPath.set_impl(composer, columnMeasurePolicy, ComposeUiNode.Companion.SetMeasurePolicy)
              AnchoredGroupPath.set_impl(composer, currentCompositionLocalScope, ComposeUiNode.Companion.SetResolvedCompositionLocals)
              val setCompositeKeyHash = ComposeUiNode.Companion.SetCompositeKeyHash
              if (composer.inserting || composer.rememberedValue() != compoundKeyHash)
                `OrtUtil$$ExternalSyntheticOutline0`.m(compoundKeyHash, composer, compoundKeyHash, setCompositeKeyHash)
              AnchoredGroupPath.set_impl(composer, materialize, ComposeUiNode.Companion.SetModifier)
              // Wraps the whole level loop in one group so the number of levels can change between
              // compositions without disturbing the sections after it.
              composer.startReplaceGroup(1116945494)
              val empty = Composer.Companion.Empty
              // Levels with an empty rule list are dropped, so they get neither a header nor rows.
              for (level in pick.levels.filter { it.rules.isNotEmpty() }) {
                val levelName = level.name
                val rules = level.rules
                // Counts only this level's rules that are selected. For rules a, b, c and
                // selectedRules {a, c, x}, it gives 2 of total 3, because x is not in the level.
                val selectedCount = rules.count { selectedRules.value.contains(it.id) }
                val total = rules.size
                // Both header lambdas are rebuilt when the level instance changes; changedInstance
                // compares by identity. Each remember reads the next slot in order, so the two
                // remember blocks must keep their sequence.
                val levelChanged = composer.changedInstance(level)
                var onToggle = composer.rememberedValue()
                if (levelChanged || onToggle === empty) {
                  onToggle = MarketIncludeSheetLambda2(level, selectedRules, 0)
                  composer.updateRememberedValue(onToggle)
                }
                val levelChanged2 = composer.changedInstance(level)
                var onAdvanced = composer.rememberedValue()
                if (levelChanged2 || onAdvanced === empty) {
                  onAdvanced = MarketIncludeSheetLambda2(level, selectedRules, 1)
                  composer.updateRememberedValue(onAdvanced)
                }
                AppLinksKt.GroupHeader(levelName, selectedCount, total, onToggle as Function0<Unit>, onAdvanced as Function0<Unit>, composer, 0)
                composer.startReplaceGroup(1116958035)
                // One row per rule, and only index 0 is passed as first. The per-level group
                // opened above keeps each level's rows in their own group.
                rules.forEachIndexed { index, item ->
                  val included = selectedRules.value.contains(item.id)
                  val first = index == 0
                  // Rules are compared with changed, which uses equality, while levels and the
                  // pick use changedInstance, which uses identity. An equal but new rule object
                  // therefore keeps its remembered toggle.
                  val itemChanged = composer.changed(item)
                  var onItemToggle = composer.rememberedValue()
                  if (itemChanged || onItemToggle === empty) {
                    onItemToggle = MarketIncludeSheetLambda5(item, selectedRules, 0)
                    composer.updateRememberedValue(onItemToggle)
                  }
                  AppLinksKt.PickRow(item, included, first, onItemToggle as Function1<Any?, Unit>, composer, 0)
                }
                // Closes the per-level row group; the next end closes the group around the level
                // loop.
                composer.end(false)
              }
              composer.end(false)
              // The header count is the full size of selectedManual, not a match against manual's
              // ids as done for levels. For example, three selected ids with two manual items
              // shows 3 of 2.
              if (!manual.isEmpty()) {
                composer.startReplaceGroup(266238696)
                val count = selectedManual.value.size
                val total = manual.size
                val pickChanged = composer.changedInstance(pick)
                var onToggle = composer.rememberedValue()
                if (pickChanged || onToggle === empty) {
                  onToggle = MarketIncludeSheetLambda6(pick, selectedManual, 0)
                  composer.updateRememberedValue(onToggle)
                }
                // This remember has no key, so the lambda built on first composition is kept even
                // if the pick changes.
                var onAdvanced = composer.rememberedValue()
                if (onAdvanced === empty) {
                  onAdvanced = HomeScreenLambda1(25, selectedManual)
                  composer.updateRememberedValue(onAdvanced)
                }
                AppLinksKt.GroupHeader("Manual triggers", count, total, onToggle as Function0<Unit>, onAdvanced as Function0<Unit>, composer, 24582)
                manual.forEachIndexed { index, item ->
                  val included = selectedManual.value.contains(item.id)
                  val first = index == 0
                  val itemChanged = composer.changed(item)
                  var onItemToggle = composer.rememberedValue()
                  if (itemChanged || onItemToggle === empty) {
                    onItemToggle = MarketIncludeSheetLambda5(item, selectedManual, 2)
                    composer.updateRememberedValue(onItemToggle)
                  }
                  AppLinksKt.PickRow(item, included, first, onItemToggle as Function1<Any?, Unit>, composer, 0)
                }
              } else composer.startReplaceGroup(262996995)
              // Closes either the manual section group or the empty placeholder group, whichever
              // the branch above opened.
              composer.end(false)
              // Sequences mirror the manual section: the count is selectedSets' size, the
              // toggle-all lambda is keyed on the pick instance, and the advanced lambda is
              // remembered once.
              if (!sets.isEmpty()) {
                composer.startReplaceGroup(266844994)
                val count = selectedSets.value.size
                val total = sets.size
                val pickChanged = composer.changedInstance(pick)
                var onToggle = composer.rememberedValue()
                if (pickChanged || onToggle === empty) {
                  onToggle = MarketIncludeSheetLambda6(pick, selectedSets, 1)
                  composer.updateRememberedValue(onToggle)
                }
                var onAdvanced = composer.rememberedValue()
                if (onAdvanced === empty) {
                  onAdvanced = HomeScreenLambda1(24, selectedSets)
                  composer.updateRememberedValue(onAdvanced)
                }
                AppLinksKt.GroupHeader("Sequences", count, total, onToggle as Function0<Unit>, onAdvanced as Function0<Unit>, composer, 24582)
                sets.forEachIndexed { index, item ->
                  val included = selectedSets.value.contains(item.id)
                  val first = index == 0
                  val itemChanged = composer.changed(item)
                  var onItemToggle = composer.rememberedValue()
                  if (itemChanged || onItemToggle === empty) {
                    onItemToggle = MarketIncludeSheetLambda5(item, selectedSets, 1)
                    composer.updateRememberedValue(onItemToggle)
                  }
                  AppLinksKt.PickRow(item, included, first, onItemToggle as Function1<Any?, Unit>, composer, 0)
                }
              } else composer.startReplaceGroup(262996995)
              composer.end(false)
              // Keeps only the effects whose id is in requiredEffectIds. For effects e1 and e2
              // with required {e2}, a single row for e2 is shown, marked first.
              val requiredEffects = pick.effects.filter { requiredEffectIds.contains(it.id) }
              if (!requiredEffects.isEmpty()) {
                composer.startReplaceGroup(267494103)
                FormatKt.SectionLabel("custom effects", null, null, null, false, composer, 6, 30)
                FormatKt.Note("Required custom effects are included automatically.", null, composer, 6, 2)
                // These rows have no click handler argument and use a fixed trailing lambda. Only
                // the first row gets the first flag.
                requiredEffects.forEachIndexed { index, item ->
                  FormatKt.FrostRow(
                    item.label,
                    null,
                    null,
                    null,
                    false,
                    null,
                    null,
                    false,
                    null,
                    AppLinksKt.`_lambda$_1537345276`,
                    false,
                    index == 0,
                    false,
                    true,
                    composer,
                    805306368,
                    3456,
                    1534
                  )
                }
              } else composer.startReplaceGroup(262996995)
              // Closes the effects group. The end(true) that follows closes the scroll column
              // node, so the footer is drawn after the scroll area rather than inside it.
              composer.end(false)
              composer.end(true)
              // The footer has two remembered composable slots. One closes through onClose; the
              // other hands onConfirm, the pick, onClose and all three selection states to
              // ManualTabLambda2.
              FormatKt.SheetFooter(
                null,
                Utils_jvmKt.rememberComposableLambda(323325711, SequencesTabLambda5(6, onClose), composer),
                Utils_jvmKt.rememberComposableLambda(
                  1813894416,
                  ManualTabLambda2(onConfirm, pick, onClose, selectedRules, selectedManual, selectedSets),
                  composer
                ),
                composer,
                432,
                1
              )
            }
            return Unit
        } else if (classId == 2) {
              val delivery = slot3 as TurnstileDelivery
              val widgetState = slot2 as MutableState<Boolean>
              val source = slot0 as String
              val reloadKey = slot4 as MutableState<Int>
              val loadFailed = slot5 as MutableState<Boolean>
              val statusState = slot6 as MutableState<Boolean>
              val onClose = slot1 as Function0<Unit>
              val composer = composerArg as ComposerImpl
              val changed = changedArg as Int
              if (!composer.shouldExecute(changed and 0x11 != 16, changed and 1)) {
                composer.skipToGroupEnd()
              } else {
                val companion = Modifier.Companion
                // A full-width box 120 dp tall holds the embedded view, so the view's own
                // fill-max-size is bounded by this height.
                val modifier = SizeKt.height_3ABfNKs(SizeKt.fillMaxWidth(companion, 1.0f), 120f)
                val boxMeasurePolicy = BoxKt.maybeCachedBoxMeasurePolicy(Alignment.Companion.TopStart, false)
                val compoundKeyHash = composer.compoundKeyHash
                val currentCompositionLocalScope = composer.currentCompositionLocalScope()
                val materialize = Modifier_jvmKt.materializeModifier(composer, modifier)
                val constructor = ComposeUiNode.Companion.Constructor
                // Emit the box node and apply its measure policy, locals and modifier
                composer.startReusableNode()
                if (composer.inserting)
                  composer.createNode(constructor)
                else composer.useNode()
                AnchoredGroupPath.set_impl(composer, boxMeasurePolicy, ComposeUiNode.Companion.SetMeasurePolicy)
                AnchoredGroupPath.set_impl(composer, currentCompositionLocalScope, ComposeUiNode.Companion.SetResolvedCompositionLocals)
                val setCompositeKeyHash = ComposeUiNode.Companion.SetCompositeKeyHash
                if (composer.inserting || composer.rememberedValue() != compoundKeyHash)
                  `OrtUtil$$ExternalSyntheticOutline0`.m(compoundKeyHash, composer, compoundKeyHash, setCompositeKeyHash)
                AnchoredGroupPath.set_impl(composer, materialize, ComposeUiNode.Companion.SetModifier)
                // Keyed by the reload counter so the web view is recreated on reload
                composer.startMovableGroup(1937398436, (reloadKey.value as Number).toInt())
                val modifier2 = SizeKt.fillMaxSize(companion, 1.0f)
                // The view factory is rebuilt when the delivery instance, widgetState or source
                // changes. loadFailed and statusState are captured but do not trigger a rebuild.
                val changed2 = composer.changedInstance(delivery) or composer.changed(widgetState) or composer.changed(source)
                var factory = composer.rememberedValue()
                val empty = Composer.Companion.Empty
                if (changed2 || factory === empty) {
                  factory = DropAppLambda48(source, delivery, widgetState, loadFailed, statusState)
                  composer.updateRememberedValue(factory)
                }
                // The update callback is remembered once with no key and is passed unchanged on
                // every recomposition.
                var update = composer.rememberedValue()
                if (update === empty) {
                  update = RulesHomeLambda3(6)
                  composer.updateRememberedValue(update)
                }
                // AndroidView calls the factory when it creates the view and the update callback
                // afterwards. Because of the enclosing movable group keyed on reloadKey, a new key
                // value creates a new view.
                AndroidView_androidKt.AndroidView(
                  factory as (Context) -> View,
                  modifier2,
                  update as (View) -> Unit,
                  null,
                  composer,
                  3120
                )
                // The first end closes the movable group and end(true) closes the box node, in
                // that order, matching how they were opened.
                composer.end(false)
                composer.end(true)
                // The failure note is drawn below the box while loadFailed is true; otherwise an
                // empty group with a different key takes its place.
                if (loadFailed.value) {
                  composer.startReplaceGroup(-332481211)
                  FormatKt.Note("Couldn't load", null, composer, 6, 2)
                } else composer.startReplaceGroup(-1722130094)
                composer.end(false)
                // The footer's second slot captures delivery, loadFailed, statusState and
                // reloadKey, the same states the view and note above read.
                FormatKt.SheetFooter(
                  null,
                  Utils_jvmKt.rememberComposableLambda(928646294, SequencesTabLambda5(9, onClose), composer),
                  Utils_jvmKt.rememberComposableLambda(
                    1690527605,
                    HomeScreenLambda9(delivery, loadFailed, statusState, reloadKey, 9),
                    composer
                  ),
                  composer,
                  432,
                  1
                )
              }
              return Unit
        } else {
            // micTesting and micHeard are read through State<Boolean>. This branch only reads
            // them, and the stored MutableState objects satisfy the cast.
            val settings = slot0 as Settings
            val model = slot1 as SettingsViewModel
            val micTesting = slot3 as State<Boolean>
            val context = slot4 as Context
            val launcher = slot5 as ManagedActivityResultLauncher<*, *>
            val micHeard = slot6 as State<Boolean>
            val composer = composerArg as ComposerImpl
            val changed = changedArg as Int
            if (!composer.shouldExecute(changed and 0x11 != 16, changed and 1)) {
              composer.skipToGroupEnd()
            } else {
              // Shows the current settings.speechModel as the row's secondary text, with a fixed
              // trailing lambda.
              FormatKt.FrostRow(
                "Speech model",
                null,
                settings.speechModel,
                null,
                false,
                null,
                null,
                false,
                null,
                HintsKt.`_lambda$_1669811203`,
                false,
                true,
                false,
                false,
                composer,
                805306374,
                48,
                13818
              )
              // The trailing content is a remembered composable lambda over settings and model;
              // its fixed key keeps it stable across recompositions.
              FormatKt.FrostRow(
                "Processing",
                null,
                null,
                null,
                false,
                null,
                null,
                false,
                null,
                Utils_jvmKt.rememberComposableLambda(-1423815258, SettingsDebugPageLambda5(5, settings, model), composer),
                false,
                false,
                false,
                false,
                composer,
                805306374,
                0,
                15870
              )
              // The test control lambda receives micTesting, model, context and the activity
              // result launcher. The row's secondary text tells the user to say the word test.
              FormatKt.FrostRow(
                "Microphone",
                null,
                "press Test and say \u201ctest\u201d. the dot turns green when it hears you",
                null,
                false,
                null,
                null,
                false,
                null,
                Utils_jvmKt.rememberComposableLambda(-661933947, KitLambda15(micTesting, model, context, launcher, 20), composer),
                false,
                false,
                false,
                false,
                composer,
                805306758,
                0,
                15866
              )
              // The status row appears while a test runs or after speech was heard. With testing
              // false and heard true it is shown; with both false, only an empty group is emitted.
              if (!micTesting.value && !micHeard.value) {
                composer.startReplaceGroup(505078649)
              } else {
                composer.startReplaceGroup(510111344)
                // The status row has an empty title. Its trailing lambda receives slot2 uncast
                // together with micHeard.
                FormatKt.FrostRow(
                  "",
                  null,
                  null,
                  null,
                  false,
                  null,
                  null,
                  false,
                  null,
                  Utils_jvmKt.rememberComposableLambda(-1595783678, ThemeLambda3(slot2, micHeard, 15), composer),
                  false,
                  false,
                  false,
                  true,
                  composer,
                  805306374,
                  3072,
                  7678
                )
              }
              // Closes whichever of the two replace groups the condition above opened, keeping the
              // composer's groups balanced in both cases.
              composer.end(false)
            }
            return Unit
        }
      }

}
