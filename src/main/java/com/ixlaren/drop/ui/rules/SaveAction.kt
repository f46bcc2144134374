/*
 * Binds everything the editor's save step needs into a no-argument action, which invoke forwards
 * in order to `RuleEditorScreen$save`. Because State objects are held rather than their values,
 * the draft, profile, library and both flags are read when the action runs. `$currentArch` is the
 * exception: it is a plain value fixed when the action was built.
 */
package com.ixlaren.drop.ui.rules

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.ixlaren.drop.core.model.Rule
import com.ixlaren.drop.ui.rules.editor.Arch
import com.ixlaren.drop.ui.rules.editor.SectionAnchors
import kotlinx.coroutines.CoroutineScope

class SaveAction internal constructor(
    private val `$currentArch`: Arch,
    private val `$onSave`: (Rule) -> Unit,
    private val `$draft`: MutableState<Rule?>,
    private val `$profile`: State<*>,
    private val `$library`: State<List<Rule>>,
    private val `$stuckWarning`: MutableState<Boolean?>,
    private val `$blocked`: MutableState<Boolean?>,
    private val `$anchors`: SectionAnchors,
    private val `$scope`: CoroutineScope,
    private val `$scroll`: ScrollState,
) : Function0<Unit> {
    override fun invoke() {
        `RuleEditorScreen$save`(
            this.`$currentArch`,
            this.`$onSave`,
            this.`$draft`,
            this.`$profile`,
            this.`$library`,
            this.`$stuckWarning`,
            this.`$blocked`,
            this.`$anchors`,
            this.`$scope`,
            this.`$scroll`,
        )
    }
}
