package com.ixlaren.drop.online

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * JSON client for the account server. Every call runs on the IO dispatcher
 * and comes back as an [ApiResponse]. The system property `drop.api.base` points it at another
 * server.
 */
class DropApi(val baseUrl: String = System.getProperty("drop.api.base") ?: DEFAULT_BASE_URL) {

    /**
     * Created on first use and shared by every call from this instance.
     */
    val http: OkHttpClient by lazy { OkHttpClient() }

    /** Raw HTTP result; [body] is the decoded response JSON. */
    data class ApiResponse(
        val status: Int,
        val body: JsonObject?,
        /** Server error code when present. */
        val error: String? = null,
        val message: String? = null,
    ) {
        /**
         * Only 2xx counts as ok, so the offline status -1 is never ok.
         */
        val ok: Boolean get() = status in 200..299
    }

    /** status -1 means the server couldn't be reached. */
    suspend fun call(method: String, path: String, body: JsonObject? = null, token: String?): ApiResponse =
        withContext(Dispatchers.IO) {
            // Any exception, whether from building the request or from the network, becomes status
            // -1 with error "offline", so call never throws for these.
            try {
                val req = Request.Builder()
                    .url("$baseUrl$path")
                    .method(method, body?.let { WIRE.encodeToString(JsonObject.serializer(), it).toRequestBody(JSON_TYPE) }
                        // OkHttp requires a body for POST; GET and DELETE carry none.
                        ?: if (method == "POST") "{}".toRequestBody(JSON_TYPE) else null)
                    .apply { if (token != null) header("Authorization", "Bearer $token") }
                    .header("Accept", "application/json")
                    .apply { if (method == "POST") header("Content-Type", "application/json") }
                    .build()
                // use closes the response even when reading the body throws.
                http.newCall(req).execute().use { resp ->
                    val text = resp.body?.string().orEmpty()
                    // The text is parsed once per field. A blank, unparseable or non-object body
                    // leaves body, error and message null but keeps the status.
                    ApiResponse(
                        status = resp.code,
                        body = try { if (text.isBlank()) null else WIRE.parseToJsonElement(text).jsonObject } catch (e: Exception) { null },
                        error = try { WIRE.parseToJsonElement(text).jsonObject["error"]?.jsonPrimitive?.contentOrNull } catch (e: Exception) { null },
                        message = try { WIRE.parseToJsonElement(text).jsonObject["message"]?.jsonPrimitive?.contentOrNull } catch (e: Exception) { null },
                    )
                }
            } catch (e: Exception) {
                ApiResponse(status = -1, body = null, error = "offline", message = e.message)
            }
        }

    /** GET — no body. */
    suspend fun get(path: String, token: String?): ApiResponse = call("GET", path, null, token)

    /** POST a JSON body; a null body is sent as an empty object. */
    suspend fun post(path: String, body: JsonObject?, token: String?): ApiResponse = call("POST", path, body ?: buildJsonObject {}, token)

    /** DELETE — no body. */
    suspend fun delete(path: String, token: String?): ApiResponse = call("DELETE", path, null, token)

    companion object {
        const val DEFAULT_BASE_URL = "https://api.service.example"

        val JSON_TYPE: MediaType = "application/json".toMediaType()

        val OCTET_TYPE: MediaType = "application/octet-stream".toMediaType()

        /** ignoreUnknownKeys so extra server fields don't break decoding. */
        val WIRE: Json = Json { ignoreUnknownKeys = true }

        /** RFC 3986 percent-encoding — unreserved characters (and **only** those)
         * pass through raw; every other UTF-8 byte becomes %XX.
         */
        fun percentEncode(s: String): String {
            // This is only a starting capacity. The output can reach three characters per UTF-8
            // byte.
            val builder = StringBuilder(s.length)
            val utf8 = s.toByteArray(Charsets.UTF_8)
            for (byte in utf8) {
                // The mask undoes sign extension, so bytes above 0x7F give 128..255 instead of
                // negative table indexes.
                val b = byte.toInt() and 0xFF
                when {
                    (b in 'a'.code..'z'.code) || (b in 'A'.code..'Z'.code) ||
                        (b in '0'.code..'9'.code) || b == '-'.code || b == '_'.code ||
                        b == '.'.code || b == '~'.code
                    -> builder.append(b.toChar())
                    else -> {
                        builder.append('%')
                        // High nibble first, in upper-case hex. A space (0x20) becomes %20, and é
                        // (UTF-8 C3 A9) becomes %C3%A9.
                        builder.append("0123456789ABCDEF"[b shr 4])
                        builder.append("0123456789ABCDEF"[b and 0x0F])
                    }
                }
            }
            return builder.toString()
        }
    }
}

/** The response body, or an empty object when there is none. */
val DropApi.ApiResponse.b: JsonObject get() = body ?: JsonObject(emptyMap())

/** String or number content at [key]; anything else reads as empty. */
fun JsonObject.str(key: String): String = (get(key) as? JsonPrimitive)?.takeIf { it !is kotlinx.serialization.json.JsonNull }?.content.orEmpty()

/** The objects of the array at [key]; a missing array reads as empty. */
fun JsonObject.arr(key: String): List<JsonObject> = (get(key) as? JsonArray).orEmpty().mapNotNull { it as? JsonObject }

/** A JSON boolean at [key]; anything else reads as false. */
fun JsonObject.bool(key: String): Boolean = (get(key) as? JsonPrimitive)?.booleanOrNull ?: false
