package androidx.datastore.core

import android.content.Context
import android.content.pm.PackageManager
import android.util.Log
import androidx.appcompat.widget.`Toolbar$3`
import androidx.compose.animation.AndroidFlingSpline
import androidx.compose.animation.DecelerationRate
import androidx.compose.animation.FlingCalculator
import androidx.compose.animation.core.AnimationVector
import androidx.compose.ui.autofill.Autofill
import androidx.lifecycle.SavedStateViewModelFactory
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.attachHandleIfNeeded
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.lifecycle.viewmodel.MutableCreationExtras
import androidx.lifecycle.viewmodel.internal.SynchronizedObject
import com.ixlaren.drop.online.DropApi
import com.ixlaren.drop.online.DropApi.ApiResponse
import com.ixlaren.drop.online.Entitlements
import com.ixlaren.drop.online.ItchStart
import com.ixlaren.drop.online.OnlineResult
import com.ixlaren.drop.online.OnlineStore
import com.ixlaren.drop.online.accountReason
import com.ixlaren.drop.online.isItchUrl
import com.ixlaren.drop.online.parseEntitlements
import com.ixlaren.drop.online.retryAfterOf
import com.ixlaren.drop.online.text
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.longOrNull
import java.util.ArrayDeque
import java.util.LinkedHashMap
import kotlin.reflect.KClass

/**
 * Entitlement and integration calls against [DropApi], each answered with an [OnlineResult],
 * together with the decay, view model and permission helpers kept in this class.
 */
class SimpleActor() : Autofill {
    /**
     * The four fields are untyped and each method casts them to its own role: scope is a DropApi
     * for the online calls, a Toolbar$3 for the fling math and a ViewModelStore in getViewModel. A
     * field must hold the type the called method casts to, or the cast throws ClassCastException.
     */
    @JvmField
    var scope: Any? = null

    @JvmField
    var consumeMessage: Any? = null

    @JvmField
    var messageQueue: Any? = null

    @JvmField
    var remainingMessages: Any? = null

    constructor(scope: Any?, consumeMessage: Any?, messageQueue: Any?, remainingMessages: Any?) : this() {
        this.scope = scope
        this.consumeMessage = consumeMessage
        this.messageQueue = messageQueue
        this.remainingMessages = remainingMessages
    }

    constructor(scope: `Toolbar$3`) : this() {
        this.scope = scope
    }

    /** The token from the current online state. */
    suspend fun token(): String? = (consumeMessage as OnlineStore).state.first().token

    /** Sends a creator application with the pitch cut to 1000 characters. */
    suspend fun applyForCreator(pitch: String): Any {
        val fields = LinkedHashMap<String, JsonElement>()
        // A 1500-character pitch sends only its first 1000; shorter pitches go as they are.
        fields.put("pitch", JsonPrimitive(pitch.take(1000)))
        val api = scope as DropApi
        val apiResponse = api.post("/creator/apply", JsonObject(fields), token())
        return if (apiResponse.ok) {
            OnlineResult.Ok(Unit)
        } else {
            val status = apiResponse.status
            // A 429 gets a fixed once-a-day reason instead of the one err builds from the
            // response.
            if (status == 429) {
                OnlineResult.Err(status, apiResponse.error, "you can apply once a day", null)
            } else {
                err(apiResponse)
            }
        }
    }

    /** Drops the Discord link, then loads the entitlements again. */
    suspend fun discordDisconnect(): Any {
        val api = scope as DropApi
        val delete =
            api.delete("/integrations/discord", token())
        return if (delete.ok) {
            // The reload's own result is dropped, so this returns Ok once the delete succeeds,
            // even if the reload fails.
            fetch()
            OnlineResult.Ok(Unit)
        } else {
            err(delete)
        }
    }

    /** Starts a Discord link and returns the address the server named. */
    suspend fun discordStart(): Any {
        val api = scope as DropApi
        val post =
            api.post("/integrations/discord/start", null, token())
        if (!post.ok) {
            return err(post)
        }
        val jsonElement = post.body?.get("url")
        val jsonPrimitive = jsonElement as? JsonPrimitive
        val content = jsonPrimitive?.content
        if (content != null) {
            // The prefix check is case-sensitive, so a link starting "HTTP" is refused. A missing
            // or non-string url is refused by the next check with the same reason.
            if (!content.startsWith("http", false)) {
                return OnlineResult.Err(post.status, null, "the server named no Discord link", null)
            }
        }
        if (content == null) {
            return OnlineResult.Err(post.status, null, "the server named no Discord link", null)
        }
        return OnlineResult.Ok(content)
    }

    /** Loads the entitlements. */
    suspend fun fetch(): Any {
        val api = scope as DropApi
        return read(api.get("/entitlements", token()))
    }

    /**
     * Folds an entitlements response into the shared state and the saved flags, and
     * returns what the caller sees.
     */
    suspend fun read(apiResponse: ApiResponse): Any {
        val onlineStore = consumeMessage as OnlineStore
        if (!apiResponse.ok) {
            return err(apiResponse)
        }
        // Only a successful response reaches here, so a failed call leaves the shared state and
        // saved flags untouched.
        val parseEntitlements =
            parseEntitlements(apiResponse.body)
        @Suppress("UNCHECKED_CAST")
        (messageQueue as MutableStateFlow<Entitlements?>).value = parseEntitlements
        onlineStore.setPremium(parseEntitlements.premium)
        onlineStore.setDiscordVerified(parseEntitlements.discord.verified)
        return OnlineResult.Ok(parseEntitlements)
    }

    /** Asks the server to refresh the entitlements. */
    suspend fun refresh(): Any {
        val api = scope as DropApi
        return read(api.post("/entitlements/refresh", null, token()))
    }

    /** Sets the supporter override on the server. */
    suspend fun setSupporterOverride(enabled: Boolean): Any {
        val fields = LinkedHashMap<String, JsonElement>()
        fields.put("enabled", JsonPrimitive(enabled))
        val api = scope as DropApi
        return read(
            api.post(
                "/entitlements/override",
                JsonObject(fields),
                token()
            )
        )
    }

    /** Starts an itch.io link and returns the address to open. */
    suspend fun itchStart(): Any {
        val api = scope as DropApi
        val post =
            api.post("/integrations/itch/start", null, token())
        if (!post.ok) {
            return err(post)
        }
        val body = post.body
        var itchUrl = text("url", body)
        // A url that fails isItchUrl counts as absent, giving the same error as no url at all.
        if (!isItchUrl(itchUrl)) {
            itchUrl = null
        }
        val start: ItchStart? = if (itchUrl != null) {
            val jsonElement = body?.get("now")
            val jsonPrimitive = jsonElement as? JsonPrimitive
            val now = jsonPrimitive?.longOrNull
            // Both a valid url and a numeric "now" are required; either one missing turns a
            // successful call into an Err.
            if (now != null) {
                ItchStart(now, itchUrl, text("pairing", body))
            } else {
                null
            }
        } else {
            null
        }
        return if (start == null) {
            OnlineResult.Err(post.status, null, "the server named no itch.io link", null)
        } else {
            OnlineResult.Ok(start)
        }
    }

    /** Removes the itch.io link. */
    suspend fun itchUnlink(): Any {
        val api = scope as DropApi
        return read(api.delete("/integrations/itch", token()))
    }

    override fun getTargetValue(initialValue: AnimationVector, initialVelocity: AnimationVector): AnimationVector {
        // The target vector is created on first call and reused afterwards, so each call
        // overwrites the values from the one before.
        if (remainingMessages as AnimationVector? == null) {
            remainingMessages = initialValue.newVector()
        }
        val targetVector = remainingMessages as AnimationVector?
            ?: throw UninitializedPropertyAccessException("lateinit property targetVector has not been initialized")
        for (i in 0 until targetVector.size) {
            val calculator = (scope as `Toolbar$3`).`this$0` as FlingCalculator
            val value = initialValue[i]
            val velocity = initialVelocity[i]
            val splineDeceleration = calculator.getSplineDeceleration(velocity)
            val rate = DecelerationRate.toDouble()
            // Fling distance: friction * coefficient * e^(rate / (rate - 1) * spline deceleration)
            val distance = (Math.exp(rate / (rate - 1.0) * splineDeceleration) *
                (calculator.friction * calculator.magicPhysicalCoefficient)).toFloat()
            // The distance is always non-negative, so the velocity's sign alone sets the direction
            // from the start value.
            targetVector[i] = Math.signum(velocity) * distance + value
        }
        return targetVector
    }

    override fun getVelocityFromNanos(
        playTimeNanos: Long,
        initialValue: AnimationVector,
        initialVelocity: AnimationVector
    ): AnimationVector {
        // The velocity vector is created lazily and reused, like the target vector.
        if (messageQueue as AnimationVector? == null) {
            messageQueue = initialValue.newVector()
        }
        val velocityVector = messageQueue as AnimationVector?
            ?: throw UninitializedPropertyAccessException("lateinit property velocityVector has not been initialized")
        for (i in 0 until velocityVector.size) {
            val calculator = (scope as `Toolbar$3`).`this$0` as FlingCalculator
            val velocity = initialVelocity[i]
            // Integer division drops sub-millisecond time, so 1,500,999 ns becomes 1 ms.
            val playTimeMillis = playTimeNanos / 1000000L
            val info = calculator.flingInfo(velocity)
            val duration = info.duration
            val velocityCoefficient = AndroidFlingSpline.flingPosition(
                if (duration > 0L) playTimeMillis.toFloat() / duration else 1.0f
            ).velocityCoefficient
            velocityVector[i] = Math.signum(info.initialVelocity) * velocityCoefficient *
                info.distance / duration * 1000.0f
        }
        return velocityVector
    }

    /**
     * Returns the view model stored under [key] when it is of [modelClass], otherwise creates
     * one with the factory and stores it, clearing the one it replaces.
     */
    @Suppress("UNCHECKED_CAST")
    internal fun <T : ViewModel> getViewModel(key: String, modelClass: KClass<T>): T {
        // The lookup and the replacement happen under one lock, so two callers cannot each create
        // and store a model under the same key.
        return synchronized(remainingMessages as SynchronizedObject) {
            val store = scope as ViewModelStore
            val viewModel = store.map[key]
            if (modelClass.isInstance(viewModel)) {
                val factory = consumeMessage as ViewModelProvider.Factory
                // A reused model gets its saved-state handle attached only when the factory has a
                // lifecycle.
                if (factory is SavedStateViewModelFactory) {
                    val lifecycle = factory.lifecycle
                    if (lifecycle != null) {
                        attachHandleIfNeeded(viewModel as ViewModel, factory.savedStateRegistry!!, lifecycle)
                    }
                }
                viewModel as T
            } else {
                val extras = MutableCreationExtras(messageQueue as CreationExtras)
                // The key goes into the extras so the factory can see which store slot it is
                // creating for.
                extras.extras.put(ViewModelStore.VIEW_MODEL_KEY, key)
                val factory = consumeMessage as ViewModelProvider.Factory
                // Older factories may lack the newer create overloads.
                val created = try {
                    factory.create(modelClass, extras)
                } catch (e: AbstractMethodError) {
                    try {
                        factory.create(modelClass.java, extras)
                    } catch (e1: AbstractMethodError) {
                        factory.create(modelClass.java)
                    }
                }
                val oldViewModel = store.map.put(key, created)
                // A model of another class stored under the same key is replaced and cleared, so
                // it must not be used after this.
                oldViewModel?.clear()
                created
            }
        }
    }

    fun hasAccessNetworkStatePermission(context: Context): Boolean {
        // Null means not yet checked. The result is cached in this field, so the permission is
        // queried at most once per instance.
        if (messageQueue as Boolean? == null) {
            messageQueue = context.checkCallingOrSelfPermission("android.permission.ACCESS_NETWORK_STATE") ==
                PackageManager.PERMISSION_GRANTED
        }
        // The message is logged only when the permission is missing and debug logging is on for
        // the tag, and it is logged on every call, not only the first.
        if (!(messageQueue as Boolean) && Log.isLoggable("FirebaseMessaging", Log.DEBUG)) {
            Log.d(
                "FirebaseMessaging",
                "Missing Permission: android.permission.ACCESS_NETWORK_STATE this should normally be included by the manifest merger, but may needed to be manually added to your manifest"
            )
        }
        return messageQueue as Boolean
    }

    fun hasWakeLockPermission(context: Context): Boolean {
        // Same caching as the network-state check, held in consumeMessage instead.
        if (consumeMessage as Boolean? == null) {
            consumeMessage = context.checkCallingOrSelfPermission("android.permission.WAKE_LOCK") ==
                PackageManager.PERMISSION_GRANTED
        }
        if (!(consumeMessage as Boolean) && Log.isLoggable("FirebaseMessaging", Log.DEBUG)) {
            Log.d(
                "FirebaseMessaging",
                "Missing Permission: android.permission.WAKE_LOCK this should normally be included by the manifest merger, but may needed to be manually added to your manifest"
            )
        }
        return consumeMessage as Boolean
    }

    companion object {
        @JvmField
        var instance: SimpleActor? = null

        /** Returns the shared instance, created on first use with an empty queue. */
        @JvmStatic
        @Synchronized
        fun getInstance(): SimpleActor {
            if (instance == null) {
                val actor = SimpleActor()
                actor.scope = null
                actor.consumeMessage = null
                actor.messageQueue = null
                // The shared instance starts with an empty ArrayDeque in remainingMessages and all
                // other fields null.
                actor.remainingMessages = ArrayDeque<Any>()
                instance = actor
            }
            return instance!!
        }

        /** Builds the failure for a response that was not ok, with the reason a reader is shown. */
        @JvmStatic
        fun err(apiResponse: DropApi.ApiResponse): OnlineResult.Err {
            // The retry-after value is read once and used both in the reason text and as
            // retryAfterSeconds.
            val retryAfterOf =
                retryAfterOf(apiResponse.body)
            return OnlineResult.Err(
                status = apiResponse.status,
                error = apiResponse.error,
                reason = accountReason(
                    apiResponse.status,
                    apiResponse.error,
                    apiResponse.message,
                    retryAfterOf
                ),
                retryAfterSeconds = retryAfterOf
            )
        }
    }
}
