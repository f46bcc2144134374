package com.ixlaren.drop.ui.account

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import com.ixlaren.drop.ui.components.Avatar
import com.ixlaren.drop.ui.components.FrostTabs
import com.ixlaren.drop.ui.components.FrostTextArea
import com.ixlaren.drop.ui.components.FrostToggle
import com.ixlaren.drop.ui.components.TabSpec
import com.ixlaren.drop.ui.market.FieldLabel
import com.ixlaren.drop.ui.support.openSite
import java.io.ByteArrayOutputStream
import java.util.Base64
import kotlinx.coroutines.flow.update
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel

import com.ixlaren.drop.AppGraph
import com.ixlaren.drop.ui.DropAppActions
import com.ixlaren.drop.ui.components.ButtonVariant
import com.ixlaren.drop.ui.components.FrostButton
import com.ixlaren.drop.ui.components.FrostInput
import com.ixlaren.drop.ui.components.FrostRow
import com.ixlaren.drop.ui.components.FrostRows
import com.ixlaren.drop.ui.components.Note
import com.ixlaren.drop.ui.theme.DropColors
import com.ixlaren.drop.ui.theme.FrostType

/** The tabs of a signed-in account, in order; [key] is the name an `Overlay.Account` opens on. */
enum class AccountTab(val key: String, val label: String) {
    Profile("profile", "Profile"),
    Subscription("subscription", "Plan"),
    Discord("discord", "Discord"),
    Creators("creators", "Creators"),
    Danger("danger", "Danger"),
}

/**
 * The Account page: the sign-in frame while signed out, the account and its tabs once signed in.
 * [tab] names the tab to open on (null: the profile).
 */
@Composable
fun AccountScreen(actions: DropAppActions, onClose: () -> Unit, tab: String?) {
    val model: AccountViewModel = viewModel()
    val signedIn by model.signedIn.collectAsState()
    val email by model.email.collectAsState()
    val tabs = remember { arrayListOf(*AccountTab.values()) }
    var current by rememberSaveable { mutableStateOf(tabs.firstOrNull { it.key == tab } ?: AccountTab.Profile) }
    // The view model's one-shot messages go to the shell's snackbar.
    LaunchedEffect(model) { model.messages.collect { actions.message(it) } }
    Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        if (!signedIn) {
            AccountScreenLambda11(model, 0)
            return@Column
        }
        FrostRows { FrostRow("Signed in", subtitle = email) }
        FrostTabs(tabs.map { TabSpec(it.label) }, tabs.indexOf(current), { current = tabs[it] }, compact = true)
        when (current) {
            AccountTab.Creators -> AccountScreenLambda11(model, 1)
            AccountTab.Subscription -> AccountScreenLambda11(model, 2)
            AccountTab.Discord -> AccountScreenLambda11(model, 3)
            AccountTab.Profile -> AccountScreenLambda11(model, 4)
            AccountTab.Danger -> DangerTab(model, onClose)
        }
        FrostButton(
            text = "Sign out",
            onClick = {
                actions.signOut()
                onClose()
            },
            variant = ButtonVariant.Secondary,
            fill = true,
        )
    }
}

/** The public profile: avatar, username and bio, saved to the backend. */
@Composable
internal fun ProfileTab(model: AccountViewModel) {
    val form by model.profile.collectAsState()
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val onPicked = remember(model) { AvatarPickedCallback(scope, model, context, 0) }
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia(), onPicked)
    val pick = remember(picker) { LaunchPickerAction(picker, PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly), 0) }
    if (form.loading) {
        Note(if (form.failed) "your profile couldn't be loaded" else "loading your profile")
        return
    }
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        val bmp = form.avatarPreview ?: form.avatarRemote
        if (bmp != null) {
            Image(bmp.asImageBitmap(), "avatar", Modifier.size(56.dp).clip(CircleShape))
        } else {
            Avatar(form.username.ifEmpty { "?" }, seed = form.username, size = 56.dp)
        }
        FrostButton("Change avatar", onClick = pick, variant = ButtonVariant.Secondary)
    }
    FieldLabel("username", if (form.usernameLocked) "can't be changed" else "a-z, 0-9 and _")
    FrostInput(
        value = form.username,
        onValueChange = { v -> model._profile.update { it.copy(username = v.lowercase()) } },
        placeholder = "username",
        enabled = !form.usernameLocked && !form.saving,
    )
    FieldLabel("bio")
    FrostTextArea(
        value = form.bio,
        onValueChange = { v -> model._profile.update { it.copy(bio = v) } },
        placeholder = "a line about you",
        enabled = !form.saving,
    )
    FrostButton("Save profile", onClick = model::saveProfile, fill = true, enabled = !form.saving)
}

/** The plan: what the account has, the itch.io purchase, and a re-check after buying. */
@Composable
internal fun SubscriptionTab(model: AccountViewModel) {
    val ent by model.entitlements.collectAsState()
    val busy by model.busy.collectAsState()
    val context = LocalContext.current
    val e = ent
    FrostRows {
        RawFrostRow("Plan", if (e?.premium == true) "Supporter" else "Free")
        if (e?.itch?.linked == true) RawFrostRow("itch.io", e.itch.username)
    }
    if (e?.premium != true) {
        val buyUrl = e?.itch?.buyUrl.orEmpty()
        if (buyUrl.isNotEmpty()) FrostButton("Buy on itch.io", onClick = AccountPlanTabsLambda7(0, context, buyUrl), fill = true)
        FrostButton(
            "I already bought it",
            onClick = remember(model) { AccountPlanTabsLambda6(model, 0) },
            variant = ButtonVariant.Secondary,
            fill = true,
            enabled = !busy,
        )
    }
    if (e?.supporterOverride?.allowed == true) {
        FrostRows {
            FrostRow("Supporter override", trailing = { FrostToggle(e.supporterOverride.on, { model.setSupporterOverride(it) }, enabled = !busy) })
        }
    }
    FrostButton("Refresh", onClick = remember(model) { AccountPlanTabsLambda6(model, 1) }, variant = ButtonVariant.Secondary, enabled = !busy)
}

/** The Discord link: connect, the community server's invite, and disconnect. */
@Composable
internal fun DiscordTab(model: AccountViewModel) {
    val ent by model.entitlements.collectAsState()
    val busy by model.busy.collectAsState()
    val context = LocalContext.current
    val discord = ent?.discord
    FrostRows {
        RawFrostRow("Discord", if (discord?.connected == true) discord.username.ifEmpty { "connected" } else "not connected")
    }
    if (discord?.connected == true) {
        FrostButton("Disconnect", onClick = { model.disconnectDiscord() }, variant = ButtonVariant.Secondary, fill = true, enabled = !busy)
    } else {
        FrostButton("Connect Discord", onClick = remember(model) { AccountPlanTabsLambda8(model, context, 0) }, fill = true, enabled = !busy)
    }
    FrostButton("Join the server", onClick = remember(model) { AccountPlanTabsLambda8(model, context, 1) }, variant = ButtonVariant.Secondary, fill = true)
}

/** A plain row: a title and its text, no action. */
@Composable
internal fun RawFrostRow(title: String, text: String) {
    if (title.isEmpty()) FrostRow(text) else FrostRow(title, subtitle = text)
}

/** One line of a bulleted list. */
@Composable
internal fun BulletRow(text: String) {
    Text("•  $text", Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 8.dp), style = FrostType.body, color = DropColors.Tx)
}

/** A destructive action as a row, drawn in the error colour. */
@Composable
internal fun DangerAction(label: String, enabled: Boolean, onClick: () -> Unit) {
    FrostButton(label, onClick = onClick, modifier = Modifier.padding(12.dp), variant = ButtonVariant.Danger, fill = true, enabled = enabled)
}

/** Opens [url] in whatever app takes it. */
fun openUrl(context: Context, url: String) = openSite(context, url)

/**
 * Reads a picked image, scales it to at most [maxDim] px on its long side and encodes it as JPEG,
 * lowering the quality until it fits [byteCap]; null when it can't be read or never fits.
 */
fun encodePicked(context: Context, uri: Uri, maxDim: Int, byteCap: Int): EncodedImage? {
    val source = runCatching { context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) } }.getOrNull() ?: return null
    val scale = minOf(1f, maxDim.toFloat() / maxOf(source.width, source.height))
    val bmp = if (scale < 1f) {
        Bitmap.createScaledBitmap(source, (source.width * scale).toInt().coerceAtLeast(1), (source.height * scale).toInt().coerceAtLeast(1), true)
    } else {
        source
    }
    for (quality in 90 downTo 30 step 20) {
        val bytes = ByteArrayOutputStream().also { bmp.compress(Bitmap.CompressFormat.JPEG, quality, it) }.toByteArray()
        if (bytes.size <= byteCap) return EncodedImage(Base64.getEncoder().encodeToString(bytes) to "image/jpeg", bmp)
    }
    return null
}

/**
 * Sign-in with an emailed code: the email step, then the code step once the code is sent.
 * Errors show under the field as the account manager words them.
 */
@Composable
internal fun SignInFrame(model: AccountViewModel) {
    val ui by model.signIn.collectAsState()
    var email by rememberSaveable { mutableStateOf("") }
    var code by rememberSaveable { mutableStateOf("") }
    // The account manager does the calls; this frame only holds the typed text.
    val account = AppGraph.accountManager
    Text("Sign in", style = FrostType.display, color = DropColors.Tx)
    FrostInput(
        value = email,
        onValueChange = { email = it },
        placeholder = "email",
        enabled = !ui.busy,
        keyboardType = KeyboardType.Email,
    )
    if (ui.otpSent) {
        FrostInput(
            value = code,
            onValueChange = { code = it.filter(Char::isDigit).take(6) },
            placeholder = "6-digit code",
            enabled = !ui.busy,
            keyboardType = KeyboardType.Number,
        )
        FrostButton(
            text = "Verify",
            onClick = { account.verifyOtp(email, code) },
            fill = true,
            enabled = !ui.busy && code.length == 6,
        )
    } else {
        // The Turnstile challenge has no host here: the request goes without its token.
        FrostButton(
            text = "Send code",
            onClick = { account.requestOtp(email, null) },
            fill = true,
            enabled = !ui.busy && email.isNotBlank(),
        )
    }
    ui.error?.let { Text(it, style = FrostType.body, color = DropColors.Err) }
    Note("we email you a code; no password")
}
