package com.ixlaren.drop.service

import com.ixlaren.drop.AppGraph
import com.ixlaren.drop.online.OnlineStore.OnlineState
import kotlinx.coroutines.flow.first

/** The account's online state once it says premium: suspends until then. */
internal suspend fun dropAppOnlineProbe(): OnlineState = AppGraph.onlineStore.state.first { it.premium }
