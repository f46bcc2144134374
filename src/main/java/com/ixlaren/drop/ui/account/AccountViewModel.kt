/*
 * Backs the account and profile-editing screen, exposing state flows built from the online store,
 * account manager and entitlements, plus a shared flow of one-off text messages. The init
 * collector watches the signed-in flag: signing in loads the profile from the market repository
 * into a single ProfileForm, and signing out resets that form. saveProfile validates a snapshot of
 * the form on the calling thread, then a coroutine builds a ProfileSetRequest and rebuilds the
 * form from the server's reply. Every entitlement and account action sets the shared busy flag
 * while it runs and reports results or errors through messages.
 */
package com.ixlaren.drop.ui.account

import android.graphics.Bitmap
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.ixlaren.drop.AppGraph
import com.ixlaren.drop.market.MarketRepository
import com.ixlaren.drop.market.MarketResult
import com.ixlaren.drop.market.ProfileLink
import com.ixlaren.drop.market.ProfileSetRequest
import com.ixlaren.drop.market.PublicProfile
import com.ixlaren.drop.online.AccountManager
import com.ixlaren.drop.online.ItchStart
import com.ixlaren.drop.online.OnlineResult
import java.util.Base64
import java.util.Locale
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** Account + edit-profile backing logic. */
class AccountViewModel : ViewModel() {
    /**
     * Guards against loading the profile twice while signed in; it is set before the load starts
     * and cleared on sign-out, so the next sign-in loads again.
     */
    var profileLoaded = false

    private val account = AppGraph.accountManager
    private val store = AppGraph.onlineStore
    private val ent = account.entitlements
    /**
     * Built per view model from the shared app graph objects, so it lives as long as this view
     * model.
     */
    private val market = MarketRepository(AppGraph.dropApi, store, AppGraph.profileRepository)

    /**
     * tryEmit with no collector drops the message, since there is no replay; with a collector, up
     * to 8 messages can wait before tryEmit starts returning false.
     */
    internal val _messages = MutableSharedFlow<String>(extraBufferCapacity = 8)
    val messages: SharedFlow<String> = _messages

    /**
     * Eagerly with an initial false means the init collector first sees false and resets the form
     * before the real state arrives.
     */
    val signedIn = store.state.map { it.signedIn }.stateIn(viewModelScope, SharingStarted.Eagerly, false)
    val email = store.state.map { it.email }.stateIn(viewModelScope, SharingStarted.Eagerly, "")
    val signIn: StateFlow<AccountManager.Ui> = account.ui
    val entitlements = ent.state

    data class LinkRow(val icon: String, val label: String, val url: String)
    /**
     * The whole edit screen state in one immutable value; every change goes through copy, and
     * applyProfile replaces it outright. The Pair fields carry Base64 text first and a second
     * string that is passed through unchanged at save; the preview bitmaps show staged images, the
     * remote ones show images fetched from the profile.
     */
    data class ProfileForm(
        val loading: Boolean = true,
        val failed: Boolean = false,
        val saving: Boolean = false,
        val loaded: PublicProfile? = null,
        val username: String = "",
        val usernameLocked: Boolean = false,
        val bio: String = "",
        val longBio: String = "",
        val ctaLabel: String = "",
        val ctaUrl: String = "",
        val links: List<LinkRow> = emptyList(),
        val avatarPayload: Pair<String, String>? = null,
        val banner: Pair<String, String>? = null,
        val removeAvatar: Boolean = false,
        val removeBanner: Boolean = false,
        val avatarPreview: Bitmap? = null,
        val bannerPreview: Bitmap? = null,
        val avatarRemote: Bitmap? = null,
        val bannerRemote: Bitmap? = null,
    )

    internal val _profile = MutableStateFlow(ProfileForm())
    val profile: StateFlow<ProfileForm> = _profile

    init {
        // Load the profile whenever we're signed in; reset it on sign-out.
        viewModelScope.launch {
            signedIn.collect { s ->
                if (s) {
                    if (!profileLoaded) { profileLoaded = true; loadProfile() }
                } else { profileLoaded = false; _profile.value = ProfileForm() }
            }
        }
    }

    private fun loadProfile() = viewModelScope.launch {
        _profile.update { it.copy(loading = true, failed = false) }
        // An Ok value may be null, in which case applyProfile fills an empty, unlocked form.
        when (val r = market.myProfile()) {
            is MarketResult.Ok -> applyProfile(r.value)
            is MarketResult.Err -> {
                _profile.update { it.copy(loading = false, failed = true) }
                // Don't toast the raw 401 token error.
                if (r.status != 401) _messages.tryEmit(r.message)
            }
        }
    }

    private suspend fun applyProfile(p: PublicProfile?) {
        // Replacing the value, not copying it, drops any staged images, remove flags and the
        // saving flag, which is how a successful save ends the saving state.
        _profile.value = ProfileForm(
            loading = false,
            loaded = p,
            username = p?.username ?: "",
            usernameLocked = !p?.username.isNullOrEmpty(),
            bio = p?.bio ?: "",
            longBio = p?.longBio ?: "",
            ctaLabel = p?.cta?.label ?: "",
            ctaUrl = p?.cta?.url ?: "",
            links = p?.links?.map { LinkRow(it.icon, it.label, it.url) } ?: emptyList(),
        )
        // Keep the local profile cache in sync with the server.
        store.setIdentity(p?.username ?: "", p?.verified ?: false)
        store.setAvatarUrl(p?.avatarUrl)
        // Fetch the profile's own images so they show immediately.
        val bannerUrl = p?.bannerUrl
        // The images are fetched one after the other once the form is shown; a null fetch leaves
        // that remote bitmap null, and update keeps other fields edited meanwhile.
        p?.avatarUrl?.let { url -> market.fetchImage(url)?.let { bmp -> _profile.update { it.copy(avatarRemote = bmp as Bitmap) } } }
        bannerUrl?.let { url -> market.fetchImage(url)?.let { bmp -> _profile.update { it.copy(bannerRemote = bmp as Bitmap) } } }
    }

    /**
     * Staging a banner clears removeBanner so the request does not both upload and remove it;
     * passing null clears the staged banner.
     */
    fun stageBanner(img: Pair<String, String>?, preview: Bitmap?) { _profile.update { it.copy(banner = img, bannerPreview = preview, removeBanner = false) } }

    fun deleteAccount(onBack: () -> Unit) {
        viewModelScope.launch {
            _busy.value = true
            // A null message means success; any other string is the error and is shown instead of
            // the success text.
            val msg = account.deleteAccount()
            _busy.value = false
            _messages.tryEmit(msg ?: "account deleted")
            // Signed out by the deletion, the page goes back.
            if (msg == null) onBack()
        }
    }

    /**
     * One plain flag shared by every action here; it is not a count, so overlapping actions each
     * set it and clear it on their own.
     */
    private val _busy = MutableStateFlow(false)
    val busy: StateFlow<Boolean> = _busy

    fun disconnectDiscord() =
        viewModelScope.launch {
            _busy.value = true
            when (val r = ent.discordDisconnect()) {
                is OnlineResult.Ok -> _messages.tryEmit("Discord disconnected")
                is OnlineResult.Err -> _messages.tryEmit(r.message)
            }
            _busy.value = false
        }

    internal val _itchLink = MutableStateFlow<ItchStart?>(null)
    val itchLink: StateFlow<ItchStart?> = _itchLink

    /** A quiet refresh (no [poke]) only fetches, without the busy spinner or toasts; otherwise
     *  the entitlements are refreshed. A pending itch link is cleared once the
     *  link has landed since it was started. */
    fun refreshEntitlements(poke: Boolean) {
        // poke selects ent.refresh with the busy flag and messages; otherwise ent.fetch runs and
        // only the itch link check below can change state.
        val quiet = !poke
        viewModelScope.launch {
            if (!quiet) _busy.value = true
            val r = if (!quiet) ent.refresh() else ent.fetch()
            when (r) {
                is OnlineResult.Ok -> {
                    val e = r.value
                    val warning = e.warning
                    if (warning != null && !quiet) _messages.tryEmit(warning)
                    val pending = _itchLink.value
                    // A missing linkedAt counts as 0. Example: pending.now = 1000 and linkedAt =
                    // 1200 clears the pending link; linkedAt null compares 0 with 1000 and keeps
                    // it.
                    if (pending != null && (e.itch.linkedAt ?: 0L) >= pending.now) _itchLink.value = null
                }
                is OnlineResult.Err -> if (!quiet) _messages.tryEmit(r.message)
            }
            if (!quiet) _busy.value = false
        }
    }

    fun unlinkItch() =
        viewModelScope.launch { _busy.value = true; val r = ent.itchUnlink(); if (r is OnlineResult.Err) _messages.tryEmit(r.message); _busy.value = false }

    /**
     * Only failures produce a message; success is silent here.
     */
    fun setSupporterOverride(override: Boolean) = viewModelScope.launch {
        _busy.value = true
        val r = ent.setSupporterOverride(override)
        if (r is OnlineResult.Err) _messages.tryEmit(r.message)
        _busy.value = false
    }

    /** Checks the profile form and saves it; what is wrong with it goes to [messages]. */
    fun saveProfile() {
        val viewModel = this
        val messages = viewModel._messages
        // The checks and the later save both use this one snapshot, so edits made after the call
        // are not sent.
        val profile = viewModel._profile.value
        val saving = profile.saving
        val ctaLabel = profile.ctaLabel.trim()
        // Blocks a second submit while a save is in flight.
        if (saving) {
          return
        }
        if (!profile.usernameLocked) {
          val username = profile.username
          val usernameError: String?
          usernameError = when {
            // Checks run in order: empty, then length 3 to 24, then characters. Example: "Ab"
            // fails on length; "Abc" passes length but fails on the uppercase A.
            username.isEmpty() -> {
              "pick a username"
            }
            username.length < 3 -> {
              "at least 3 characters"
            }
            username.length > 24 -> {
              "at most 24 characters"
            }
            else -> {
              var allowed = true
              for (element in username) {
                // Only lowercase ASCII letters, digits and underscore pass; any other character,
                // including uppercase, stops the loop.
                if (!(element in 'a'..'z' || element in '0'..'9' || element == '_')) {
                  allowed = false
                  break
                }
              }
              if (!allowed) "only a-z, 0-9 and _" else null
            }
          }
          if (usernameError !== null) {
            messages.tryEmit(usernameError)
            return
          }
        }
        val cta = profile.ctaUrl.trim()
        var ctaProfile: ProfileLink? = null
        // A label without a URL is caught below; a URL without a label is silently dropped and no
        // CTA is sent.
        if (ctaLabel.isNotEmpty() && cta.isNotEmpty()) {
          val host = cta.substringAfter("://", cta).substringBefore('/').substringBefore(':').removePrefix("www.").lowercase(Locale.US)
          val platform: String
          // Host suffixes are tested in this order and the first match names the platform; a host
          // matching none gets "link".
          platform = when {
            host.endsWith("x.com") || host.endsWith("twitter.com") -> {
              "x"
            }
            host.endsWith("bsky.app") || host.endsWith("bsky.social") -> {
              "bluesky"
            }
            host.endsWith("instagram.com") -> {
              "instagram"
            }
            host.endsWith("tiktok.com") -> {
              "tiktok"
            }
            host.endsWith("youtube.com") || host.endsWith("youtu.be") -> {
              "youtube"
            }
            host.endsWith("twitch.tv") -> {
              "twitch"
            }
            host.endsWith("discord.gg") || host.endsWith("discord.com") -> {
              "discord"
            }
            host.endsWith("t.me") || host.endsWith("telegram.me") -> {
              "telegram"
            }
            host.endsWith("reddit.com") -> {
              "reddit"
            }
            host.endsWith("patreon.com") -> {
              "patreon"
            }
            host.endsWith("ko-fi.com") -> {
              "kofi"
            }
            host.endsWith("throne.com") || host.endsWith("throne.me") -> {
              "throne"
            }
            host.endsWith("linktr.ee") -> {
              "linktree"
            }
            host.endsWith("onlyfans.com") -> {
              "onlyfans"
            }
            host.endsWith("fansly.com") -> {
              "fansly"
            }
            host.endsWith("fetlife.com") -> {
              "fetlife"
            }
            host.endsWith("pornhub.com") -> {
              "pornhub"
            }
            else -> {
              "link"
            }
          }
          ctaProfile = ProfileLink(platform, ctaLabel, cta)
        }
        // ctaLabel is already trimmed, so this only fires when the label is set and the URL is
        // empty.
        if (ctaLabel.isNotBlank() && ctaProfile === null) {
          messages.tryEmit("the call to action needs a link")
          return
        }
        val links = profile.links
        var allLinksHaveUrl = true
        for (link in links) {
          // Checks only URLs; rows with blank labels are allowed through.
          if (link.url.isBlank()) {
            allLinksHaveUrl = false
            break
          }
        }
        if (!allLinksHaveUrl) {
          messages.tryEmit("every link needs a URL")
          return
        }
        viewModel.viewModelScope.launch {
          saveProfileStep(profile, ctaProfile)
        }
    }

    private suspend fun saveProfileStep(form: ProfileForm, cta: ProfileLink?) {
        // On success applyProfile rebuilds the form with saving false; on failure only saving is
        // reset, so staged images and edits stay for a retry.
        _profile.update { it.copy(saving = true) }
        val request = ProfileSetRequest(
            // A locked username is the one the server has; empty leaves it unchanged.
            username = if (form.usernameLocked) "" else form.username,
            bio = form.bio.trim(),
            longBio = form.longBio.trim(),
            cta = cta,
            links = form.links.map { ProfileLink(it.icon, it.label.trim(), it.url.trim()) },
            avatar = form.avatarPayload?.let { Base64.getDecoder().decode(it.first) to it.second },
            removeAvatar = form.removeAvatar,
            banner = form.banner?.let { Base64.getDecoder().decode(it.first) to it.second },
            removeBanner = form.removeBanner,
        )
        when (val r = market.setMyProfile(request)) {
            is MarketResult.Ok -> { applyProfile(r.value); _messages.tryEmit("profile saved") }
            is MarketResult.Err -> { _profile.update { it.copy(saving = false) }; _messages.tryEmit(r.message) }
        }
    }

    /** Sends a creator application; the entitlements are read again to show where it stands. */
    fun applyForCreator(pitch: String) = viewModelScope.launch {
        _busy.value = true
        when (val r = ent.applyForCreator(pitch.trim())) {
            is OnlineResult.Ok -> { _messages.tryEmit("application sent"); ent.fetch() }
            is OnlineResult.Err -> _messages.tryEmit(r.message)
        }
        _busy.value = false
    }

    /** Starts a Discord link and hands the address the server named to [link]. */
    suspend fun openDiscord(link: (String) -> Unit) {
        // Runs in the caller's coroutine, so the busy flag is cleared only after link has
        // returned; link is called only on success.
        _busy.value = true
        when (val r = ent.discordStart()) {
            is OnlineResult.Ok -> link(r.value)
            is OnlineResult.Err -> _messages.tryEmit(r.message)
        }
        _busy.value = false
    }

    /** Hands the community server's invite to [link]. */
    suspend fun openDiscordInvite(link: (String) -> Unit) = link("https://discord.gg/example")
}
