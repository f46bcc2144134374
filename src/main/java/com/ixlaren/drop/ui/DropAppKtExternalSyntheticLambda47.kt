/*
 * Implements one two-argument function whose behaviour is chosen by classId. Ids 0 to 11 each have
 * their own branch, and every other value falls to the signed-in status branch. Most branches are
 * composable content: they take the Composer and a changed mask, skip work when Compose allows it,
 * and otherwise remember a callback bound to the shared MutableState and draw one component that
 * reads that state. Branches 2, 3 and 10 are plain callbacks that write a new value into the state
 * instead. The state's expected type differs per classId, so each id must be paired with a state
 * of the matching type or a cast fails at runtime.
 */
package com.ixlaren.drop.ui

import androidx.compose.foundation.layout.SizeKt
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.MutableState
import com.ixlaren.drop.online.LINK_PLATFORMS
import com.ixlaren.drop.online.Entitlements
import com.ixlaren.drop.online.OnlineStore.OnlineState
import com.ixlaren.drop.ui.components.ButtonSize
import com.ixlaren.drop.ui.components.ButtonVariant
import com.ixlaren.drop.ui.components.DropSelect
import com.ixlaren.drop.ui.components.FrostButton
import com.ixlaren.drop.ui.components.FrostToggle
import com.ixlaren.drop.ui.components.NumberField_zBR_fg0
import com.ixlaren.drop.ui.components.StatusDot
import com.ixlaren.drop.ui.components.StatusTone
import com.ixlaren.drop.ui.control.FirePage
import com.ixlaren.drop.ui.profiles.IMPORT_MODE_LABELS
import com.ixlaren.drop.ui.profiles.ProfilesViewModel.ImportMode
import com.ixlaren.drop.ui.rules.LevelSheetKtExternalSyntheticLambda0
import com.ixlaren.drop.ui.rules.RulesTabKtExternalSyntheticLambda7
import com.ixlaren.drop.ui.shell.ShellSheetsKtExternalSyntheticLambda3
import com.ixlaren.drop.ui.support.SupportScreen

// Shared lambda holder; classId selects which composable content or state callback runs.
class DropAppKtExternalSyntheticLambda47(
    private val classId: Int,
    private val state: MutableState<Any?>
) : Function2<Any?, Any?, Any> {

    /**
     * The meaning of p1 and p2 depends on the branch. In composable branches they are the Composer
     * and its changed mask. In branches 2, 3 and 10 they are ordinary values. The function always
     * returns Unit.
     */
    @Suppress("UNCHECKED_CAST")
    override fun invoke(p1: Any?, p2: Any?): Any {
        // Composer.Empty is the sentinel that rememberedValue returns when the slot has never been
        // filled, so comparing against it detects the first composition.
        val policy = Composer.Companion.Empty;
        val falseFlag = false
        val unit = Unit;

        when (classId) {
            0 -> {
                val composer = p1 as ComposerImpl
                val firstBit = (p2 as Int) and 1
                val changedFlags = p2 as Int
                // A low-two-bit value of 2 marks the inputs as unchanged. Only then may
                // shouldExecute let the composer skip, and skipToGroupEnd keeps the previous
                // output of this group.
                val shouldRun = (changedFlags and 3) != 2
                if (!composer.shouldExecute(shouldRun, firstBit)) {
                    composer.skipToGroupEnd()
                } else {
                    // The support callback is rebuilt when the composer reports a different state
                    // object, not just on first composition, so it never closes over a stale
                    // state.
                    val changed = composer.changed(state)
                    var rememberedValue = composer.rememberedValue()
                    if (changed || rememberedValue === policy) {
                        rememberedValue = DropAppKtExternalSyntheticLambda5(17, state)
                        composer.updateRememberedValue(rememberedValue)
                    }
                    SupportScreen(rememberedValue as Function0<Unit>, composer, 0)
                }
                return unit
            }
            1 ->{
                val composer = p1 as ComposerImpl
                val firstBit = (p2 as Int) and 1
                val changedFlags = p2 as Int
                val shouldRun = (changedFlags and 3) != 2
                if (!composer.shouldExecute(shouldRun, firstBit)) {
                    composer.skipToGroupEnd()
                } else {
                    val entitlements = state.value as Entitlements?
                    val list = LINK_PLATFORMS
                    // A null Entitlements shows "…" until data arrives. Otherwise the premium flag
                    // picks "on" or "off".
                    val string = if (entitlements == null) "…" else if (entitlements.premium) "on" else "off"
                    val currentEntitlements = state.value as Entitlements?
                    StatusDot(string, null, if (currentEntitlements != null && currentEntitlements.premium) StatusTone.Ok else StatusTone.Off, falseFlag, composer, 0, 10)
                }
                return unit
            }
            2 ->{
                val listingId = p1 as String
                val title = p2 as String
                // This branch is a plain callback: it replaces the state with a new FirePage built
                // from the two strings and renders nothing.
                state.value = FirePage(listingId, title)
                return unit
            }
            3 ->{
                val id = p1 as String
                // True adds the id and false removes it. distinct stops a repeated add from
                // duplicating an entry. For example, ["a"] with ("b", true) becomes ["a","b"],
                // ("a", true) stays ["a"], and ("a", false) becomes [].
                state.value = if (p2 as Boolean) ((state.value as List<String>) + id).distinct() else (state.value as List<String>) - id
                return unit
            }
            4 ->{

                val composer = p1 as ComposerImpl
                val firstBit = (p2 as Int) and 1
                val changedFlags = p2 as Int
                val shouldRun = (changedFlags and 3) != 2
                if (!composer.shouldExecute(shouldRun, firstBit)) {
                    composer.skipToGroupEnd()
                } else {
                    val labels = IMPORT_MODE_LABELS
                    // The label is looked up by enum ordinal, so IMPORT_MODE_LABELS must list
                    // labels in the same order as ImportMode's entries and have one per entry, or
                    // the index fails.
                    val label = labels[(state.value as ImportMode).ordinal]
                    var rememberedValue = composer.rememberedValue()
                    // This callback is created only on first composition and then reused. It
                    // captures the state object itself, so later value changes still reach it.
                    if (rememberedValue === policy) {
                        rememberedValue = LevelSheetKtExternalSyntheticLambda0(8, state)
                        composer.updateRememberedValue(rememberedValue)
                    }
                    // The full label list is passed as the options, and the remembered callback
                    // receives the user's pick. The select is given a fixed width of 170.
                    DropSelect(null, label, labels, rememberedValue as Function1<Any?, Unit>, SizeKt.width_3ABfNKs(170), false, null, composer, 27654, 96)
                }
                return unit
            }
            5->{
                val composer = p1 as ComposerImpl
                val firstBit = (p2 as Int) and 1
                val changedFlags = p2 as Int
                val shouldRun = (changedFlags and 3) != 2
                if (!composer.shouldExecute(shouldRun, firstBit)) {
                    composer.skipToGroupEnd()
                } else {
                    // The toggle shows the current Boolean and writes changes through a remembered
                    // callback bound to the same state.
                    val booleanValue = (state.value as Boolean)
                    var rememberedValue = composer.rememberedValue()
                    if (rememberedValue === policy) {
                        rememberedValue = LevelSheetKtExternalSyntheticLambda0(13, state)
                        composer.updateRememberedValue(rememberedValue)
                    }
                    FrostToggle(booleanValue, rememberedValue as Function1<Any?, Unit>, null, false, composer, 48, 12)
                }
                return unit
            }
            6->{
                val composer = p1 as ComposerImpl
                val firstBit = (p2 as Int) and 1
                val changedFlags = p2 as Int
                val shouldRun = (changedFlags and 3) != 2
                if (!composer.shouldExecute(shouldRun, firstBit)) {
                    composer.skipToGroupEnd()
                } else {
                    // This has the same shape as the branch above but uses a different callback
                    // variant, so the two toggles can update their state differently.
                    val booleanValue = state.value as Boolean
                    var rememberedValue = composer.rememberedValue()
                    if (rememberedValue === policy) {
                        rememberedValue = LevelSheetKtExternalSyntheticLambda0(14, state)
                        composer.updateRememberedValue(rememberedValue)
                    }
                    FrostToggle(booleanValue, rememberedValue as Function1<Any?, Unit>, null, false, composer, 48, 12)
                }
                return unit
            }
            7->{
                val composer = p1 as ComposerImpl
                val firstBit = (p2 as Int) and 1
                val changedFlags = p2 as Int
                val shouldRun = (changedFlags and 3) != 2
                if (!composer.shouldExecute(shouldRun, firstBit)) {
                    composer.skipToGroupEnd()
                } else {
                    // A null String is passed straight to the number field. The remembered
                    // callback receives the edited text as a nullable String.
                    val text = state.value as String?
                    var rememberedValue = composer.rememberedValue()
                    if (rememberedValue === policy) {
                        rememberedValue = LevelSheetKtExternalSyntheticLambda0(15, state)
                        composer.updateRememberedValue(rememberedValue)
                    }
                    NumberField_zBR_fg0(text, rememberedValue as Function1<String?, Unit>, null, "s", 56, false, 0, composer, 27696, 100)
                }
                return unit
            }
            8->{
                val composer = p1 as ComposerImpl
                val firstBit = (p2 as Int) and 1
                val changedFlags = p2 as Int
                val shouldRun = (changedFlags and 3) != 2
                if (!composer.shouldExecute(shouldRun, firstBit)) {
                    composer.skipToGroupEnd()
                } else {
                    val booleanValue = state.value as Boolean
                    // Unlike the other toggle branches, this one rebuilds its callback whenever
                    // composer.changed reports a different state instance.
                    val changed = composer.changed(state)
                    var rememberedValue = composer.rememberedValue()
                    if (changed || rememberedValue === policy) {
                        rememberedValue = LevelSheetKtExternalSyntheticLambda0(28, state)
                        composer.updateRememberedValue(rememberedValue)
                    }
                    FrostToggle(booleanValue, rememberedValue as Function1<Any?, Unit>, null, false, composer, 0, 12)
                }
                return unit
            }
            9->{
                val composer = p1 as ComposerImpl
                val firstBit = (p2 as Int) and 1
                val changedFlags = p2 as Int
                val shouldRun = (changedFlags and 3) != 2
                if (!composer.shouldExecute(shouldRun, firstBit)) {
                    composer.skipToGroupEnd()
                } else {
                    // The button's click handler is remembered once per slot and bound to the
                    // shared state. The button itself only supplies the label and style.
                    var rememberedValue = composer.rememberedValue()
                    if (rememberedValue === policy) {
                        rememberedValue = RulesTabKtExternalSyntheticLambda7(24, state)
                        composer.updateRememberedValue(rememberedValue)
                    }
                    FrostButton("whole screen",rememberedValue as Function0<Unit>, null, ButtonVariant.Secondary, ButtonSize.Small, null, false, false, composer, 27702, 228)
                }
                return unit
            }
            10->{
                val key = (p1 as String)
                // Adds the key or overwrites its existing value by building a new map. Assigning a
                // fresh instance lets the snapshot state see a different value, whereas mutating a
                // map in place would not.
                state.value = (state.value as Map<String, String>) + Pair(key, p2 as String)
                return unit
            }
            11->{
                val composer = p1 as ComposerImpl
                val firstBit =  (p2 as Int) and 1
                val changedFlags = p2 as Int
                val shouldRun = (changedFlags and 3) != 2
                if (!composer.shouldExecute(shouldRun, firstBit)) {
                    composer.skipToGroupEnd()
                } else {
                    var rememberedValue = composer.rememberedValue()
                    if (rememberedValue === policy) {
                        // Clicking "Select model…" runs a callback created once and bound to the
                        // state. The button passes no variant and leaves it to FrostButton's
                        // default.
                        rememberedValue = ShellSheetsKtExternalSyntheticLambda3(14, state)
                        composer.updateRememberedValue(rememberedValue)
                    }
                    FrostButton("Select model…", rememberedValue as Function0<Unit>, null, null, ButtonSize.Small, null, false, false, composer, 24630, 236)
                }
                return unit
            }
            else ->{
                // Any classId outside 0 to 11 lands here and expects the state to hold an
                // OnlineState.
                val composer = p1 as ComposerImpl
                val firstBit = (p2 as Int) and 1
                val changedFlags = p2 as Int
                val shouldRun = (changedFlags and 3) != 2
                if (!composer.shouldExecute(shouldRun, firstBit)) {
                    composer.skipToGroupEnd()
                } else if ((state.value as OnlineState).signedIn) {
                    // Each outcome is wrapped in its own replace group with a distinct key. When
                    // signedIn flips, the composer replaces the old StatusDot group instead of
                    // trying to reuse it.
                    composer.startReplaceGroup(-1180217063)
                    StatusDot("signed in", null, StatusTone.Ok, falseFlag, composer, 390, 10)
                    // Closes the group opened just above. Every startReplaceGroup needs a matching
                    // end, or the composer's group structure becomes unbalanced.
                    composer.end(falseFlag)
                } else {
                    composer.startReplaceGroup(-1180127721)
                    StatusDot("signed out", null, StatusTone.Off, falseFlag, composer, 390, 10)
                    composer.end(falseFlag)
                }
            }
        }
        // Only the else branch reaches this line, because every numbered branch returns Unit
        // itself.
        return unit
    }
}
