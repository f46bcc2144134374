/*
 * Holds four untyped fields that callers fill for one of several roles: a fling decay spec that
 * computes target values and velocities, a locked view model lookup over a store and a factory,
 * cached permission checks, and a lazily built shared instance. In the decay role, scope is a
 * Toolbar$3 whose this$0 is a FlingCalculator, and remainingMessages and messageQueue cache the
 * output vectors. In the view model role, scope is the ViewModelStore, consumeMessage is the
 * factory, messageQueue holds the default CreationExtras and remainingMessages is the lock. Field
 * types differ by role, so only the methods that match how an instance was filled may be called on
 * it.
 */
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
import java.util.ArrayDeque
import kotlin.reflect.KClass

/**
 * The decay, view model and permission helpers kept in this class (its entitlement calls stand in
 * com.ixlaren.drop.online.EntitlementsRepository).
 */
class SimpleActor() : Autofill {
    /**
     * Decay role: a Toolbar$3 whose this$0 is the FlingCalculator. View model role: the
     * ViewModelStore.
     */
    @JvmField
    var scope: Any? = null

    /**
     * View model role: the factory. Permission role: the cached WAKE_LOCK result, null until first
     * checked.
     */
    @JvmField
    var consumeMessage: Any? = null

    /**
     * CreationExtras in the view model role, the cached velocity vector in the decay role, or the
     * cached ACCESS_NETWORK_STATE result in the permission role.
     */
    @JvmField
    var messageQueue: Any? = null

    /**
     * The lock for getViewModel, the cached target vector for getTargetValue, or the ArrayDeque
     * set by getInstance.
     */
    @JvmField
    var remainingMessages: Any? = null

    constructor(scope: Any?, consumeMessage: Any?, messageQueue: Any?, remainingMessages: Any?) : this() {
        this.scope = scope
        this.consumeMessage = consumeMessage
        this.messageQueue = messageQueue
        this.remainingMessages = remainingMessages
    }

    /**
     * Decay-role constructor; the vector fields stay null until the first call creates them.
     */
    constructor(scope: `Toolbar$3`) : this() {
        this.scope = scope
    }

    /**
     * For each dimension, target = start + sign(velocity) * fling distance; for example, start
     * 100, velocity -2000 and distance 300 give -200. The vector is created once from initialValue
     * and then reused, so each call overwrites the result returned by the previous one.
     */
    override fun getTargetValue(initialValue: AnimationVector, initialVelocity: AnimationVector): AnimationVector {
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
            targetVector[i] = Math.signum(velocity) * distance + value
        }
        return targetVector
    }

    /**
     * Computes the velocity at playTimeNanos for each dimension, scaling the calculator's distance
     * per millisecond to units per second.
     */
    override fun getVelocityFromNanos(
        playTimeNanos: Long,
        initialValue: AnimationVector,
        initialVelocity: AnimationVector
    ): AnimationVector {
        if (messageQueue as AnimationVector? == null) {
            messageQueue = initialValue.newVector()
        }
        val velocityVector = messageQueue as AnimationVector?
            ?: throw UninitializedPropertyAccessException("lateinit property velocityVector has not been initialized")
        for (i in 0 until velocityVector.size) {
            val calculator = (scope as `Toolbar$3`).`this$0` as FlingCalculator
            val velocity = initialVelocity[i]
            // Integer division truncates, so 1999999 ns counts as 1 ms.
            val playTimeMillis = playTimeNanos / 1000000L
            val info = calculator.flingInfo(velocity)
            val duration = info.duration
            // This is the fraction of the fling that has elapsed; a zero duration is treated as
            // finished (1.0).
            val velocityCoefficient = AndroidFlingSpline.flingPosition(
                if (duration > 0L) playTimeMillis.toFloat() / duration else 1.0f
            ).velocityCoefficient
            // For example, coefficient 0.8, distance 1000 and duration 500 ms give 0.8 * 1000 /
            // 500 * 1000 = 1600 units per second, signed by the initial velocity.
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
        // All reads and writes of the store map happen under this lock, so two callers with the
        // same key cannot both create and store a model.
        return synchronized(remainingMessages as SynchronizedObject) {
            val store = scope as ViewModelStore
            val viewModel = store.map[key]
            // A missing key gives null, which fails isInstance and leads to creation; a model of a
            // different class under the key is replaced.
            if (modelClass.isInstance(viewModel)) {
                val factory = consumeMessage as ViewModelProvider.Factory
                if (factory is SavedStateViewModelFactory) {
                    val lifecycle = factory.lifecycle
                    if (lifecycle != null) {
                        // Reattaches the saved state handle, since this model is returned from the
                        // store rather than created.
                        attachHandleIfNeeded(viewModel as ViewModel, factory.savedStateRegistry!!, lifecycle)
                    }
                }
                viewModel as T
            } else {
                // Adds the key to a copy, leaving the default extras in messageQueue unchanged.
                val extras = MutableCreationExtras(messageQueue as CreationExtras)
                extras.extras.put(ViewModelStore.VIEW_MODEL_KEY, key)
                val factory = consumeMessage as ViewModelProvider.Factory
                // Older factories may lack the newer create overloads.
                val created = try {
                    // Tries the KClass overload first, then Class with extras, then plain Class,
                    // moving on only on AbstractMethodError.
                    factory.create(modelClass, extras)
                } catch (e: AbstractMethodError) {
                    try {
                        factory.create(modelClass.java, extras)
                    } catch (e1: AbstractMethodError) {
                        factory.create(modelClass.java)
                    }
                }
                // put returns the model being replaced, which is cleared only after the new one is
                // stored.
                val oldViewModel = store.map.put(key, created)
                oldViewModel?.clear()
                created
            }
        }
    }

    fun hasAccessNetworkStatePermission(context: Context): Boolean {
        // The check runs once; the result, granted or not, is cached in messageQueue and returned
        // on later calls without asking the context again.
        if (messageQueue as Boolean? == null) {
            messageQueue = context.checkCallingOrSelfPermission("android.permission.ACCESS_NETWORK_STATE") ==
                PackageManager.PERMISSION_GRANTED
        }
        // Logs only when the permission is denied and the tag is loggable at DEBUG.
        if (!(messageQueue as Boolean) && Log.isLoggable("FirebaseMessaging", Log.DEBUG)) {
            Log.d(
                "FirebaseMessaging",
                "Missing Permission: android.permission.ACCESS_NETWORK_STATE this should normally be included by the manifest merger, but may needed to be manually added to your manifest"
            )
        }
        return messageQueue as Boolean
    }

    fun hasWakeLockPermission(context: Context): Boolean {
        // Same caching as the network state check, stored in consumeMessage.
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
            // getInstance is synchronized, so concurrent first calls create only one instance.
            if (instance == null) {
                val actor = SimpleActor()
                actor.scope = null
                actor.consumeMessage = null
                actor.messageQueue = null
                // Only remainingMessages gets a value; the other fields stay null.
                actor.remainingMessages = ArrayDeque<Any>()
                instance = actor
            }
            return instance!!
        }
    }
}
