/*
 * Receives a picked image uri and starts, in the given scope, the staging job for either the
 * profile avatar or the banner.
 */
package com.ixlaren.drop.ui.account

import android.content.Context
import android.net.Uri
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class AvatarPickedCallback(
    private val scope: CoroutineScope,
    private val model:  AccountViewModel,
    private val context: Context,
    private val classId: Int,
) : (Uri?) -> Unit {
    override fun invoke(uri: Uri?) {
        // A null uri starts nothing; classId 0 stages the profile avatar, and any other value
        // stages the banner.
        if (uri != null) when(classId) {
            0 -> scope.launch { AvatarPickerJob.stageProfileAvatar(model, context, uri) }
            else -> scope.launch { AvatarPickerJob.stageBannerAvatar(model, context, uri) }
        }
    }
}
