package com.ixlaren.drop

import com.ixlaren.drop.online.RemoteClient

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient

/** Several small lambdas over one [RemoteClient]; [id] selects which one runs. */
class BootstrapLambda4(private val t: RemoteClient, private val id: Int) : () -> Any? {

    override fun invoke(): Any? = when (id) {
        0 -> t.state.value == RemoteClient.RemoteState.Online
        1 -> t.events
        2 -> t.onPuppyClick
        3 -> t.control?.let { control -> control::onViewers }
        4 -> t.onNotifications
        else -> {
            // newBuilder shares the connection pool and dispatcher with this client, which keeps
            // its own ping setting.
            val http: OkHttpClient = t.api.http
            // Same client, with a 10 s WebSocket ping
            http.newBuilder().pingInterval(10_000L, TimeUnit.MILLISECONDS).build()
        }
    }
}
