package com.ixlaren.drop.ui.market

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.lifecycle.viewmodel.compose.viewModel
import com.ixlaren.drop.ui.friends.CreatorFirePage
import com.ixlaren.drop.ui.friends.FriendsViewModel

/** The creator sync page, backed by a [FriendsViewModel]. */
@Composable fun MarketCreatorSyncPage(creatorId: String?, creatorName: String?, onMessage: (String) -> Unit) {
    val viewModel: FriendsViewModel = viewModel()
    // Changing creatorId disposes the old effect first, clearing the previous library before the
    // new one loads. A name change alone does not reload.
    DisposableEffect(creatorId) { viewModel.viewCreatorLibrary(creatorId, creatorName); onDispose { viewModel.clearCreatorLibrary() } }
    // Forward the view model's messages to the host
    LaunchedEffect(viewModel) { viewModel.messages.collect { onMessage(it) } }
    CreatorFirePage(viewModel)
}
