package com.ixlaren.drop.unlock

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.PixelFormat
import android.net.Uri
import android.provider.Settings
import android.util.Log
import android.view.Gravity
import android.view.WindowManager
import androidx.compose.ui.platform.ComposeView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.setViewTreeLifecycleOwner
import com.IxlaRen.SubControl.R
import com.ixlaren.drop.AppGraph
import com.ixlaren.drop.ForegroundTracker
import com.ixlaren.drop.MainActivity
import com.ixlaren.drop.online.ItchStart
import com.ixlaren.drop.online.OnlineResult
import com.ixlaren.drop.overlay.OverlayLifecycleOwner
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Sub Control Mobile unlock state: the unlock prompt, the floating unlock window, the
 * browser handoff and entitlement rechecks.
 */
object MobileUnlock {
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    internal val _prompt = MutableStateFlow(false)
    /** Whether an unlock prompt is currently showing. */
    val prompt: StateFlow<Boolean> = _prompt.asStateFlow()

    internal val _accountRequest = MutableStateFlow<AccountRequest?>(null)
    /** Pending request to open the account screen, or null. */
    val accountRequest: StateFlow<AccountRequest?> = _accountRequest.asStateFlow()

    /** Where a request opens the account screen: [tab] is the Overlay.Account tab. */
    enum class AccountRequest(val tab: String?) { GENERAL(null), Subscription("subscription"), SignIn(null) }

    /** Set when the user has been sent to the browser. */
    var awaitingReturn = false

    /** One-line confirmation messages for the host to show. */
    private val _messages = MutableSharedFlow<String>(extraBufferCapacity = 4)
    val messages: SharedFlow<String> = _messages.asSharedFlow()

    /**
     * Re-check entitlements and, when premium, announce the unlock (if the prompt is showing)
     * and dismiss any unlock window. Returns true when premium (unlock complete).
     */
    suspend fun unlockIfBought(force: Boolean): Boolean {
        if (!recheck(force)) return false
        // Read the prompt flag before dismiss() clears it. tryEmit never suspends; with no
        // collector, or with the 4-slot buffer full, the message is dropped.
        if (_prompt.value) _messages.tryEmit("Sub Control Mobile unlocked")
        dismiss()
        return true
    }

    /**
     * Re-check account + entitlements so a just-bought Sub Control Mobile flips the app
     * unlocked.
     *
     * When [force] and the refresh is rate-limited (HTTP 429), fetch once, then wait out
     * Retry-After (30 seconds when missing) and refresh again.
     */
    suspend fun recheck(force: Boolean): Boolean {
        val store = AppGraph.onlineStore
        // Signed out means not premium, with no network call.
        if (!store.state.first().signedIn) return false
        val entitlements = AppGraph.accountManager.entitlements
        val timeoutMs = 12_000L
        // Each network call is capped at 12 seconds; a timeout yields null, not an error result.
        var refresh = withTimeoutOrNull(timeoutMs) { entitlements.refresh() }
        val limited = (refresh as? OnlineResult.Err)?.takeIf { it.status == 429 }
        if (force && limited != null) {
            withTimeoutOrNull(timeoutMs) { entitlements.fetch() }
            // The fetch may already show premium, which skips the wait.
            if (store.state.first().premium) return true
            // Waits one second past Retry-After before refreshing again: a Retry-After of 5 gives
            // 6000 ms, a missing one gives 31000 ms.
            delay(((limited.retryAfter ?: 30) + 1) * 1000L)
            refresh = withTimeoutOrNull(timeoutMs) { entitlements.refresh() }
        }
        // Runs when the refresh failed, was rate-limited or timed out (null), so the state still
        // gets a fetch.
        if (refresh !is OnlineResult.Ok) withTimeoutOrNull(timeoutMs) { entitlements.fetch() }
        return store.state.first().premium
    }

    /**
     * Google sign-in. No Google credential service stands behind this build (the sign-in stand-in
     * is plain), so it asks the account screen for its own sign-in; [context] names the caller.
     */
    fun beginGoogleSignIn(activity: Activity, context: String) {
        Log.i("MobileUnlock", "sign-in from $context in ${activity.localClassName}")
        _accountRequest.value = AccountRequest.SignIn
    }

    /** Open the itch buy page (from the entitlements when known, else the store page). */
    fun buy(context: Context) {
        // An empty buy URL is treated as unknown.
        val url = AppGraph.accountManager.entitlements.state.value?.itch?.buyUrl
            ?.takeIf { it.isNotEmpty() } ?: "https://shop.example/sub-control-android"
        openInBrowser(context, url)
    }

    /**
     * Start itch account linking; success opens the returned URL in the browser.
     * Returns the API result.
     */
    suspend fun linkItch(context: Context): OnlineResult<ItchStart> {
        val result = AppGraph.accountManager.entitlements.itchStart()
        if (result is OnlineResult.Ok) openInBrowser(context, result.value.url)
        return result
    }

    /** Remove the unlock window and bring MainActivity to the front. */
    fun openApp(context: Context) {
        removeWindow()
        // NEW_TASK is needed when the context is not an Activity; REORDER_TO_FRONT reuses a
        // running MainActivity.
        context.startActivity(
            Intent(context, MainActivity::class.java).addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT,
            ),
        )
    }

    fun openInBrowser(context: Context, url: String) {
        removeWindow()
        // Set before launching; a failed launch is swallowed below and leaves the flag set.
        awaitingReturn = true
        val open = Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        runCatching { context.startActivity(open) }
    }

    /** Clear the unlock prompt and remove the floating unlock window. */
    fun dismiss() {
        _prompt.value = false
        removeWindow()
    }

    /** Remove the floating unlock window, if any, and destroy its lifecycle owner. */
    private fun removeWindow() {
        val view = UnlockWindow.view ?: return
        // Cleared before removal so a repeat or nested call returns early and never removes the
        // view twice.
        UnlockWindow.view = null
        runCatching { view.context.getSystemService(WindowManager::class.java)!!.removeViewImmediate(view) }
            .onFailure { Log.w("UnlockWindow", "failed to remove the unlock window", it) }
        UnlockWindow.owner?.destroy()
        UnlockWindow.owner = null
    }

    /**
     * Mark the prompt as showing and, when the app is not in the foreground and overlays are
     * allowed, show the non-blocking floating unlock window.
     */
    fun show(context: Context) {
        _prompt.value = true
        // In the foreground the prompt flag alone drives the in-app prompt.
        if (ForegroundTracker.appResumed.value) return
        val appContext = context.applicationContext
        // Only one window at a time. Without overlay permission only the prompt flag is set.
        if (UnlockWindow.view != null || !Settings.canDrawOverlays(appContext)) return
        val windowManager = appContext.getSystemService(WindowManager::class.java)!!
        val owner = OverlayLifecycleOwner()
        val view = ComposeView(appContext)
        view.setViewTreeLifecycleOwner(owner)
        // ComposeView looks these owners up in the view tree. Outside an activity nothing else
        // provides them.
        view.setTag(R.id.view_tree_view_model_store_owner, owner)
        view.setTag(R.id.view_tree_saved_state_registry_owner, owner)
        view.setContent { UnlockOverlay(appContext) }
        // Move the owner to RESUMED so the composition runs as it would in a resumed activity.
        owner.lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_CREATE)
        owner.lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_START)
        owner.lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_RESUME)
        try {
            // Not focusable and not touch-modal, so touches outside the window reach the app below
            // and it never takes keyboard focus.
            val params = WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
                    WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL or
                    WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                PixelFormat.TRANSLUCENT,
            )
            params.gravity = Gravity.BOTTOM
            params.title = "Sub Control unlock"
            windowManager.addView(view, params)
        } catch (e: Exception) {
            Log.e("UnlockWindow", "failed to add the unlock window", e)
            // View and owner are not recorded on failure, so a later show() can try again.
            owner.destroy()
            return
        }
        UnlockWindow.view = view
        UnlockWindow.owner = owner
    }
}

// "I already bought it": re-check the purchase (waiting out a rate limit) and unlock when bought.
internal fun MobileUnlock.confirmUnlock() {
    scope.launch { unlockIfBought(true) }
}
