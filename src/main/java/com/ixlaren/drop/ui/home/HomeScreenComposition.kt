/*
 * Supplies composable content lambdas taking (composer, changed) for a bound DropAppActions. Ids 0
 * to 3 render one of four screens, and any other id renders a small primary "Resume" button. The
 * button keeps one HomeScreenAction bound to resumeSetup in the composer's remembered slot and
 * builds a new one only when the actions instance changes, so recomposition reuses the same click
 * handler.
 */
package com.ixlaren.drop.ui.home

import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.updateChangedFlags
import com.ixlaren.drop.ui.DropAppActions
import com.ixlaren.drop.ui.components.ButtonSize
import com.ixlaren.drop.ui.components.ButtonVariant
import com.ixlaren.drop.ui.components.FrostButton
import com.ixlaren.drop.ui.control.ControlSheetsHost
import com.ixlaren.drop.ui.effects.EffectLibraryTab
import com.ixlaren.drop.ui.rules.RulesHome

/**
 * Composable body taking (composer, changed flags); [classId] selects which
 * screen is recomposed, the default being the "Resume" button.
 */
class HomeScreenComposition(
    private val app: DropAppActions,
    reserved: Int,
    private val classId: Int,
) : (Any?, Any?) -> Unit {

    /**
     * Defaults to classId 4, which takes the "Resume" button branch.
     */
    constructor(app: DropAppActions) : this(app, 0, 4)

    @Suppress("UNCHECKED_CAST")
    override fun invoke(composer: Any?, changed: Any?) {
        when (classId) {
            0 -> {
                val composerImpl = composer as ComposerImpl
                // Passes updateChangedFlags(7) as the changed mask instead of forwarding the
                // caller's changed value.
                HomeScreen(app, composerImpl, updateChangedFlags(7))
            }
            1 -> {
                val composerImpl = composer as ComposerImpl
                ControlSheetsHost(app, composerImpl, updateChangedFlags(7))
            }
            2 -> {
                val composerImpl = composer as ComposerImpl
                EffectLibraryTab(app, composerImpl, updateChangedFlags(7))
            }
            3 -> {
                val composerImpl = composer as ComposerImpl
                RulesHome(app, composerImpl, updateChangedFlags(7))
            }
            else -> {
                val composerImpl = composer as ComposerImpl
                val flags = changed as Int
                // For example, changed = 6 gives 6 and 3 = 2 and 6 and 1 = 0, so the body is
                // skipped; changed = 7 gives 3, so it runs.
                if (composerImpl.shouldExecute((flags and 3) != 2, flags and 1)) {
                    val actions = app
                    val changedInstance = composerImpl.changedInstance(actions)
                    var onClick = composerImpl.rememberedValue()
                    // Builds a new handler on first composition, while the slot is still Empty, or
                    // when the actions instance differs from the last one.
                    if (changedInstance || onClick == Composer.Empty) {
                        val reference = HomeScreenAction(
                            0, actions, DropAppActions::class.java, "resumeSetup", "resumeSetup()V", 0, 0, 25
                        )
                        composerImpl.updateRememberedValue(reference)
                        onClick = reference
                    }
                    FrostButton(
                        "Resume",
                        onClick as () -> Unit,
                        null,
                        ButtonVariant.Primary,
                        ButtonSize.Small,
                        null,
                        false,
                        false,
                        composerImpl,
                        0x6c06,
                        228
                    )
                } else {
                    // Leaves the content emitted last time in place when the body is skipped.
                    composerImpl.skipToGroupEnd()
                }
            }
        }
    }
}
