/*
 * Makes authorized HTTP requests to the Chaster API and turns each response into an Outcome: Ok
 * carries the decoded 2xx body, Unauthorized means a 401, Refused holds the server's message for
 * other non-5xx statuses, and Unreachable covers 5xx replies and thrown failures. addTime
 * percent-encodes the lock id, builds a JSON body and sends it through call on the IO dispatcher.
 * The client and the volatile base URL are shared by all requests.
 */
package com.ixlaren.drop.integrations.chaster

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import java.util.concurrent.TimeUnit

/** The Chaster calls the app makes, each authorized with the given access token. */
class ChasterApi(http: OkHttpClient) {

    sealed interface Outcome {
        data class Ok(val value: Any?) : Outcome
        data object Unauthorized : Outcome
        data class Refused(val message: String) : Outcome
        data class Unreachable(val message: String) : Outcome
    }

    /** Base URL of the Chaster API; a setting may point it elsewhere. */
    @Volatile
    var base: String = BASE

    /** GET [path]; a 2xx body is handed to [parse]. */
    suspend fun get(path: String, accessToken: String, parse: (String) -> Any?): Outcome =
        withContext(Dispatchers.IO, ChasterRequestLambda(path, accessToken, "GET", null, this, parse))

    /** GET [path] whose 2xx body is a JSON object handed to [read]. */
    suspend fun getJson(path: String, accessToken: String, read: (JsonObject) -> Any?): Outcome =
        get(path, accessToken) { read(Json.parseToJsonElement(it).jsonObject) }

    /** POST [path] with the JSON [body]; a 2xx body is handed to [parse]. */
    suspend fun post(path: String, accessToken: String, body: String, parse: (String) -> Any?): Outcome =
        withContext(Dispatchers.IO, ChasterRequestLambda(path, accessToken, "POST", body, this, parse))

    /** POST /locks/{id}/update-time with [minutes] as the duration. */
    suspend fun addTime(minutes: Int, accessToken: String, lockId: String): Outcome {
        // Percent-encode the id as a path segment, keeping unreserved characters as they are.
        val escaped = StringBuilder(lockId.length)
        // Encodes bytes, not chars, so "é" (UTF-8 C3 A9) becomes "%C3%A9" and a space becomes
        // "%20".
        for (byte in lockId.toByteArray(Charsets.UTF_8)) {
            // Byte is signed in Kotlin, so 0xC3 would read as -61 without the mask and make the
            // hex lookup below fail.
            val code = byte.toInt() and 0xff
            val c = code.toChar()
            if (c in 'A'..'Z' || c in 'a'..'z' || c in '0'..'9' ||
                c == '-' || c == '_' || c == '.' || c == '~'
            ) {
                escaped.append(c)
            } else {
                escaped.append('%')
                escaped.append("0123456789ABCDEF"[code shr 4])
                escaped.append("0123456789ABCDEF"[code and 0xf])
            }
        }
        // The body is {"duration": minutes}; a negative value is passed as given.
        val body = JSONObject().put("duration", minutes).toString()
        return withContext(Dispatchers.IO) {
            // The decoder ignores the body, so success yields Ok(null).
            call(
                path = "/locks/$escaped/update-time",
                accessToken = accessToken,
                verb = "POST",
                body = body,
            ) { null }
        }
    }

    /**
     * The request is built outside the try, so a malformed URL throws to the caller instead of
     * becoming an Outcome.
     */
    private inline fun call(
        path: String,
        accessToken: String,
        verb: String,
        body: String?,
        decode: (String) -> Any?,
    ): Outcome {
        // The URL is plain concatenation, so path must begin with "/".
        val request = Request.Builder()
            .url("$base$path")
            .header("Authorization", "Bearer $accessToken")
            .method(
                verb,
                when (verb) {
                    "POST" -> (body ?: "").toRequestBody(JSON_TYPE)
                    else -> body?.toRequestBody(JSON_TYPE)
                },
            )
            .build()

        try {
            // use closes the response on every branch, including the early returns.
            client.newCall(request).execute().use { response ->
                val bytes = response.body?.string().orEmpty()
                // 401 is checked first, and 5xx replies count as Unreachable rather than Refused.
                return when (response.code) {
                    401 -> Outcome.Unauthorized
                    in 500..599 -> Outcome.Unreachable("Chaster is having a bad day")
                    in 200..299 -> Outcome.Ok(decode(bytes))
                    else -> {
                        // A 404 with {"message":"Lock not found"} gives Refused("Lock not found");
                        // a blank, missing or unparseable message falls back to the default.
                        val detail = try {
                            JSONObject(bytes).optString("message").ifBlank { null }
                        } catch (_: Exception) {
                            null
                        } ?: "Chaster said no"
                        Outcome.Refused(detail)
                    }
                }
            }
        } catch (exception: Exception) {
            // Because decode runs inside the try, a 2xx body that the parser rejects is also
            // reported as Unreachable.
            return Outcome.Unreachable(exception.message ?: "the request failed")
        }
    }

    /**
     * The 30-second limit covers the whole call, including reading the body.
     */
    internal val client: OkHttpClient =
        http.newBuilder().callTimeout(30, TimeUnit.SECONDS).build()

    companion object {
        const val BASE = "https://api.chaster.app"
        val JSON_TYPE = "application/json".toMediaType()
    }
}
