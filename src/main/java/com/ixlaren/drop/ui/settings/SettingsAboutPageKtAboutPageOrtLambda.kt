package com.ixlaren.drop.ui.settings

import androidx.compose.runtime.ProduceStateScope
import com.ixlaren.drop.AppGraph
import com.ixlaren.drop.capture.nsfw.NsfwRunner2
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * State producer for the about page; [classId] 0 loads the runner result on the IO dispatcher,
 * any other value loads the manual effects of the current profile.
 */
class SettingsAboutPageKtAboutPageOrtLambda(val classId: Int) : suspend (ProduceStateScope<Any?>) -> Unit {

    override suspend fun invoke(scope: ProduceStateScope<Any?>) {
        when (classId) {
            // The work runs on the IO dispatcher and its result becomes the state value. Until
            // then the state keeps its initial value.
            0 -> scope.value = withContext(Dispatchers.IO, NsfwRunner2(2, null, 7))
            else -> scope.value = AppGraph.profileRepository.current().manualEffects
        }
    }
}
