/*
 * Re-runs the RuleEditorScreen composable with a fixed set of arguments. It passes every held
 * field back in declaration order, together with the Composer it is given. The file-wide
 * suppression turns off the INVISIBLE_MEMBER and INVISIBLE_REFERENCE checks for all references in
 * this file.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.ixlaren.drop.ui.rules

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags
import com.ixlaren.drop.core.data.SettingsRepository
import com.ixlaren.drop.core.model.Rule

class RuleEditorScreenLambda1(
    private val `$rule`: Rule?,
    private val `$effectNames`: List<String>,
    private val `$setNames`: List<String>,
    private val `$zoneLabels`: List<String>,
    private val `$settings`: SettingsRepository.Settings?,
    private val `$onSave`: (Rule) -> Unit,
    private val `$onPick`: () -> Unit,
    private val `$onStartPick`: () -> Unit,
    private val `$onDelete`: (Rule) -> Unit,
    private val `$values`: Set<String>,
    private val `$canEditState`: Boolean,
    private val `$stateLabel`: String,
    private val `$$changed`: Int,
    private val `$$changed1`: Int,
    private val `$default`: Int,
) : Function2<Composer?, Int, Unit> {
    override fun invoke(composer: Composer?, changed: Int) {
        // The held masks decide the flags and the incoming changed argument is ignored. The first
        // mask is ORed with 1 before updateChangedFlags, the second goes through
        // updateChangedFlags unaltered, and `$default` is passed as is.
        RuleEditorScreen(
            this.`$rule`,
            this.`$effectNames`,
            this.`$setNames`,
            this.`$zoneLabels`,
            this.`$settings`,
            this.`$onSave`,
            this.`$onPick`,
            this.`$onStartPick`,
            this.`$onDelete`,
            this.`$values`,
            this.`$canEditState`,
            this.`$stateLabel`,
            composer,
            updateChangedFlags(this.`$$changed` or 1),
            updateChangedFlags(this.`$$changed1`),
            this.`$default`,
        )
    }
}
