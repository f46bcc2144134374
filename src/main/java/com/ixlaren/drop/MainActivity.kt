package com.ixlaren.drop

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import com.ixlaren.drop.ui.DropRoot
import com.ixlaren.drop.ui.control.ControlSheets
import com.ixlaren.drop.ui.market.AppLink
import com.ixlaren.drop.ui.market.safeToken
import com.ixlaren.drop.ui.theme.DropTheme
import com.ixlaren.drop.unlock.MobileUnlock
import com.ixlaren.drop.unlock.UnlockWindow
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {

    /* Bumped on every resume and handed to DropRoot. */
    private val resumeTick = mutableIntStateOf(0)

    /* The most recently parsed deep link, plus a counter so repeats of the same link still register. */
    private val link = mutableStateOf<AppLink?>(null)
    private val linkSeq = mutableIntStateOf(0)

    private fun handleNotificationOpen(intent: Intent?) {
        if (intent?.getStringExtra("kind") == "notification") {
            // The marker is removed once handled, so reading the same intent again does not reopen
            // notifications.
            intent.removeExtra("kind")
            AppGraph.notifications.open()
        }
    }

    private fun handleLink(intent: Intent?) {
        // Only VIEW intents carry links. A notification or pause intent without ACTION_VIEW yields
        // null here.
        val data = intent?.takeIf { it.action == Intent.ACTION_VIEW }?.data
        val parsed: AppLink? = when {
            data == null -> null
            /* Any other scheme (e.g. a content URI) is opened as a file. */
            !data.scheme.equals("subcontrol", ignoreCase = true) -> AppLink.OpenFile(data)
            else -> {
                /* Use the raw URI string and percent-decode each path segment
                   ourselves, non-fatally (a bogus escape stays literal rather
                   than throwing). Tokens are still checked by safeToken(). */
                val afterScheme = data.toString()
                    .takeIf {
                        it.length >= 13 &&
                            it.substring(0, 13).equals("subcontrol://", ignoreCase = true)
                    }
                    ?.substring(13)
                val path = afterScheme
                    ?.substringBefore('?')?.substringBefore('#')
                path?.let { p ->
                    val segments = p.trimEnd('/').split('/').map { raw ->
                        val bytes = raw.toByteArray(Charsets.UTF_8)
                        // Escapes are decoded into bytes and the whole segment is decoded as UTF-8
                        // afterwards, so a multi-byte escape such as "%C3%A9" becomes one
                        // character instead of two.
                        val out = ByteArrayOutputStream(bytes.size)
                        var i = 0
                        while (i < bytes.size) {
                            val b = bytes[i]
                            /* One pass of %XX escapes, no `+`→space. A bogus or
                               malformed escape is kept literally. */
                            if (b == '%'.code.toByte() && i + 2 < bytes.size) {
                                // ISO-8859-1 maps each byte to one char, so the two bytes after
                                // '%' are read as they are before the hex parse.
                                val hex = String(bytes, i + 1, 2, Charsets.ISO_8859_1)
                                    .takeIf { s -> s.all { Character.digit(it, 16) >= 0 } }
                                    ?.toIntOrNull(16)
                                if (hex != null) {
                                    out.write(hex)
                                    i += 3
                                    continue
                                }
                            }
                            out.write(b.toInt())
                            i++
                        }
                        String(out.toByteArray(), Charsets.UTF_8)
                    }
                    when {
                        segments == listOf("marketplace") ->
                            AppLink.MarketPage(AppLink.Page.Home)
                        segments == listOf("marketplace", "shares") ->
                            AppLink.MarketPage(AppLink.Page.Shares)
                        segments == listOf("marketplace", "share") ->
                            AppLink.MarketPage(AppLink.Page.Share)
                        /* subcontrol://effects/<token>, token-validated like the
                           marketplace routes. */
                        segments.size == 2 && segments[0] == "effects" ->
                            segments[1].takeIf { it.isNotEmpty() && com.ixlaren.drop.ui.market.safeToken(it) }
                                ?.let { AppLink.Effect(it) }
                        /* Both token segments must be non-empty and pass safeToken(). */
                        segments.getOrNull(0) == "marketplace" &&
                            segments.getOrNull(1).orEmpty()
                                .let { it.isNotEmpty() && com.ixlaren.drop.ui.market.safeToken(it) } &&
                            segments.getOrNull(2).orEmpty()
                                .let { it.isNotEmpty() && com.ixlaren.drop.ui.market.safeToken(it) } -> {
                            val from = segments[1]
                            val to = segments[2]
                            // Any other segment count or suffix leaves mode null. The link is then
                            // dropped and the intent is not consumed.
                            val mode = when {
                                segments.size == 3 -> AppLink.Market.Mode.View
                                segments.size == 4 && segments[3] == "install" -> AppLink.Market.Mode.Install
                                segments.size == 5 && segments[3] == "install" && segments[4] == "invite" -> AppLink.Market.Mode.Invite
                                else -> null
                            }
                            mode?.let { AppLink.Market(from, to, it) }
                        }
                        else -> null
                    }
                }
            }
        }
        /* Publish a fresh link only when one was actually parsed. */
        if (parsed != null) {
            /* Consume the intent so this deep link is a one-shot event. */
            setIntent(Intent())
            link.value = parsed
            // The counter changes even when parsed equals the previous link, so an identical deep
            // link opened twice is still seen as new.
            linkSeq.intValue++
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        /* Edge-to-edge with transparent, dark-styled system bars. */
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.dark(Color.TRANSPARENT),
            navigationBarStyle = SystemBarStyle.dark(Color.TRANSPARENT),
        )
        /* A cold start can ride in on a notification tap, a pause request and/or
           a deep link. onNewIntent below covers warm starts. Skipped on
           recreation so these don't fire again. */
        if (savedInstanceState == null) {
            handleNotificationOpen(intent)
            /* The "open" extra can request the Control > Pause sheet directly. */
            intent?.getStringExtra("open")?.takeIf { it == "control_pause" }
                ?.let {
                    // The extra is consumed for the same reason, so the Pause sheet is shown once
                    // per request.
                    intent.removeExtra("open")
                    ControlSheets.show(ControlSheets.Sheet.Pause)
                }
            handleLink(intent)
        }
        setContent {
            DropTheme {
                DropRoot(
                    index = resumeTick.intValue,
                    link = link.value,
                    requestKey = linkSeq.intValue,
                )
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleNotificationOpen(intent)
        intent.getStringExtra("open")?.takeIf { it == "control_pause" }
            ?.let {
                intent.removeExtra("open")
                ControlSheets.show(ControlSheets.Sheet.Pause)
            }
        handleLink(intent)
    }

    override fun onResume() {
        super.onResume()
        // The tick changes on every resume, including the first, whether or not an unlock window
        // was shown.
        resumeTick.intValue++
        // Take down the unlock overlay window now that the activity is in front;
        // nothing to do when none is shown.
        val unlockView = UnlockWindow.view
        if (unlockView != null) {
            // The static reference is cleared before the removal attempt. A failed removal is only
            // logged, and the owner is still destroyed and cleared.
            UnlockWindow.view = null
            runCatching {
                unlockView.context.getSystemService(WindowManager::class.java)!!.removeViewImmediate(unlockView)
            }.onFailure { Log.w("UnlockWindow", "failed to remove the unlock window", it) }
            UnlockWindow.owner?.destroy()
            UnlockWindow.owner = null
        }
        // Back from the unlock flow, or a prompt is pending: check again.
        if (MobileUnlock.awaitingReturn || MobileUnlock.prompt.value) {
            // The flag is reset before the check is launched, so later resumes re-check only if it
            // is set again or a prompt is pending.
            MobileUnlock.awaitingReturn = false
            MobileUnlock.scope.launch { MobileUnlock.unlockIfBought(true) }
        }
    }
}
