/*
 * Runs one blocking OkHttp call against the Chaster API base and turns the response into an
 * Outcome. On a 2xx status the body text goes to the caller's parse function. Status codes map to
 * Unauthorized, Refused or Unreachable, and I/O failures map to Unreachable.
 */
package com.ixlaren.drop.integrations.chaster

import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import java.io.IOException

import kotlinx.coroutines.CoroutineScope

/**
 * Performs one Chaster API call and maps the HTTP status to a [ChasterApi.Outcome]; a 2xx body is
 * handed to [parse].
 */
class ChasterRequestLambda(
    private val path: String,
    private val token: String,
    private val method: String,
    private val body: String?,
    private val api: ChasterApi,
    private val parse: (String) -> Any?,
) : suspend (CoroutineScope) -> ChasterApi.Outcome {
    override suspend fun invoke(p1: CoroutineScope): ChasterApi.Outcome {
        // With a null body no payload is attached; OkHttp accepts that for GET but rejects it for
        // methods that require a body.
        val request = Request.Builder()
            .url("${api.base}$path")
            .header("User-Agent", "DropApp/0.1 (drop android)")
            .header("Accept", "application/json")
            .header("Authorization", "Bearer " + token.trim())
            .method(method, body?.toRequestBody(ChasterApi.JSON_TYPE))
            .build()
        return try {
            // execute blocks the calling thread, and use closes the response after the body has
            // been read.
            api.client.newCall(request).execute().use { response ->
                val text = response.body?.string() ?: ""
                val code = response.code
                when {
                    code in 200 until 300 -> ChasterApi.Outcome.Ok(parse(text))
                    code == 401 || code == 403 -> ChasterApi.Outcome.Unauthorized
                    code == 400 -> ChasterApi.Outcome.Refused("Chaster refused the time (lock not active)")
                    code == 404 -> ChasterApi.Outcome.Refused("Chaster lock not found, check the lock id")
                    code == 429 -> ChasterApi.Outcome.Refused("Chaster is rate limiting, try again shortly")
                    code in 500 until 600 -> ChasterApi.Outcome.Unreachable("Chaster server error")
                    else -> ChasterApi.Outcome.Refused("Chaster call failed (http $code)")
                }
            }
        } catch (e: IOException) {
            // Network failures such as timeouts or unknown hosts arrive here as IOException and
            // become Unreachable, with the exception message.
            ChasterApi.Outcome.Unreachable("Chaster unreachable (" + e.message + ")")
        }
    }
}
