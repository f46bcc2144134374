/*
 * Bundles many small Compose screen callbacks into one zero-argument function class. Each instance
 * holds a branch number and up to three captured values, and invoke casts those values to the
 * types that branch expects before running it. Most branches flip MutableState flags, forward to
 * view models or passed-in callbacks, or launch coroutines in a view model's scope. Branches 1, 2
 * and 13 return a computed value (a backend, an alpha float and a list of pickable effects), and
 * all others return Unit. The secondary constructors only reorder their arguments into the three
 * slots, so a caller must pass values in the slot order its branch reads, or the casts in invoke
 * fail when the callback runs.
 */
package com.ixlaren.drop.ui

import android.content.Context
import android.content.Intent
import android.media.projection.MediaProjectionConfig
import android.media.projection.MediaProjectionManager
import android.os.Build
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.lifecycle.viewModelScope
import com.ixlaren.drop.AppGraph
import com.ixlaren.drop.capture.nsfw.NsfwRunners
import com.ixlaren.drop.capture.nsfw.OrtBackend
import com.ixlaren.drop.capture.nsfw.ScanPlan
import com.ixlaren.drop.core.data.SettingsRepository
import com.ixlaren.drop.core.model.DropEffectFile
import com.ixlaren.drop.core.model.GlitchImageSpec
import com.ixlaren.drop.data.Presets
import com.ixlaren.drop.effects.HighRiskFx
import com.ixlaren.drop.effects.InstalledFx
import com.ixlaren.drop.effects.PremiumFx
import com.ixlaren.drop.market.MarketListing
import com.ixlaren.drop.market.MarketRepository
import com.ixlaren.drop.market.TagCount
import com.ixlaren.drop.online.DropApi
import com.ixlaren.drop.online.FriendsRepository
import com.ixlaren.drop.online.control.DiscordCommand
import com.ixlaren.drop.online.control.DiscordCommands
import com.ixlaren.drop.online.control.GuildPatch
import com.ixlaren.drop.overlay.EffectInstance
import com.ixlaren.drop.ui.account.AccountViewModel
import com.ixlaren.drop.ui.control.toys.ToysViewModel
import com.ixlaren.drop.ui.effects.CATEGORIES
import com.ixlaren.drop.ui.effects.PhrasesKnobWrite
import com.ixlaren.drop.ui.effects.EffectPurpose
import com.ixlaren.drop.ui.effects.LibraryState
import com.ixlaren.drop.ui.effects.PickableEffect
import com.ixlaren.drop.ui.effects.isBuiltIn
import com.ixlaren.drop.ui.effects.labelFor
import com.ixlaren.drop.ui.friends.FriendsViewModel
import com.ixlaren.drop.ui.market.DetailSheet
import com.ixlaren.drop.ui.market.MarketSubmission
import com.ixlaren.drop.ui.market.MarketViewModel
import com.ixlaren.drop.ui.onboarding.PhrasesSheetEdit
import java.io.File
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull

/** Screen callbacks sharing one class; [classId] picks which one runs. */
class DropAppLambda23 private constructor(
    private val classId: Int,
    private val `$capturedValue0`: Any?,
    private val `$capturedValue1`: Any?,
    private val `$capturedValue2`: Any?
) : () -> Any? {
    // the flag only tells this overload apart; the last two values come in swapped order
    constructor(classId: Int, captured0: Any?, captured2: Any?, captured1: Any?, marker: Boolean) : this(
        classId,
        captured0,
        captured1,
        captured2
    )

    /**
     * Fixes the branch at 25 and stores the model in slot 0 and the context in slot 1, which is
     * the order branch 25 casts them in, even though the parameters list the context first.
     */
    constructor(context: Context, model: MarketViewModel, state: MutableState<*>) : this(
        25,
        model,
        context,
        state
    )

    /**
     * Puts the state in slot 2, after the two other captured values; the branch number comes last
     * here but first in the primary constructor.
     */
    constructor(state: MutableState<*>, captured0: Any?, captured1: Any?, classId: Int) : this(
        classId,
        captured0,
        captured1,
        state
    )

    /**
     * Keeps the slot order of the primary constructor, with only the branch number moved to the
     * end.
     */
    constructor(captured0: Any?, captured1: Any?, captured2: Any?, classId: Int) : this(
        classId,
        captured0,
        captured1,
        captured2
    )

    /**
     * Because the slots are typed Any?, a wrong value type only shows up here as a
     * ClassCastException when the branch runs, not at construction. Branches that do not return
     * early fall through to the final Unit.
     */
    override fun invoke(): Any? {
        // Ids 0 to 28 each have their own branch; any other id, negative ones included, runs the
        // phrase-adding else branch.
        when(classId) {
          0 -> {
            // Hides the prompt flag first, then asks the system for a screen-capture consent
            // intent and hands it to the activity-result launcher; the user's answer arrives
            // through that launcher's own result callback.
            var launcher = `$capturedValue0` as ManagedActivityResultLauncher<Intent, *>
            var context = `$capturedValue1` as Context
            (`$capturedValue2` as MutableState<Boolean>).value = false
            var mpm = context.getSystemService(MediaProjectionManager::class.java)!!
            // From API 34 the config lets the user choose what to share; older releases only offer
            // the no-argument form.
            var intent = if (Build.VERSION.SDK_INT >= 34) {
              mpm.createScreenCaptureIntent(MediaProjectionConfig.createConfigForUserChoice())
            } else {
              @Suppress("DEPRECATION") mpm.createScreenCaptureIntent()
            }
            launcher.launch(intent)
          }
          1 -> {
            var runners = `$capturedValue0` as NsfwRunners
            var modelFile = `$capturedValue1` as File
            var plan = `$capturedValue2` as ScanPlan
            // Any processing value other than exactly "nnapi" selects "xnnpack".
            val processing = if (runners.processing == "nnapi") "nnapi" else "xnnpack"
            // The runner is opened at the scan plan's width and height and wrapped together with
            // the chosen processing name.
            return OrtBackend(processing, runners.open(modelFile, plan.width, plan.height))
          }
          2 -> {
            var e = `$capturedValue0` as EffectInstance
            var maxFrames = `$capturedValue1` as Int
            var blankAfter = `$capturedValue2` as State<Int>
            // The effect is visible only when it is not blanked and the frame count has reached
            // blankAfter; with blankAfter at 30, frame 29 yields 0f and frame 30 yields alpha
            // times verifyAlpha.
            val shown = !e.blank && maxFrames >= blankAfter.value
            return if (shown) e.alpha.value * e.verifyAlpha else 0f
          }
          3 -> {
            var go = `$capturedValue0` as DropAppActions
            var vm = `$capturedValue1` as MainViewModel
            (`$capturedValue2` as MutableState<Boolean>).value = false
            // The flag is cleared before the connect call, and onOpen runs only from inside the
            // connected callback, so whether and when it runs depends on that call.
            val c = AppGraph.chaster
            c.connected { go.onOpen(vm) }
          }
          4 -> {
            var s = `$capturedValue0` as NavScreen
            var stack = `$capturedValue2` as MutableState<NavScreen?>
            var screen = `$capturedValue1` as MutableState<NavScreen>
            // The stack value is cleared first, then the current screen is set to the captured
            // target.
            stack.value = null
            screen.value = s
          }
          5 -> {
            var m = `$capturedValue0` as AccountViewModel
            var onSuccess = `$capturedValue1` as () -> Unit
            var typingEmail = `$capturedValue2` as MutableState<Boolean>
            // Works as a two-tap confirm: the first call only sets the flag, and the second signs
            // out in the view model's scope, resets the flag and calls onSuccess at once, without
            // waiting for signOut, since launch returns immediately.
            if (typingEmail.value) {
              m.viewModelScope.launch {
                m.account.signOut()
              }
              typingEmail.value = false
              onSuccess()
            } else {
              typingEmail.value = true
            }
          }
          6 -> {
            var onSent = `$capturedValue0` as (String, String) -> Unit
            var emailState = `$capturedValue1` as MutableState<String>
            var nameState = `$capturedValue2` as MutableState<String>
            onSent(nameState.value, emailState.value.trim())
          }
          7 -> {
            var m = `$capturedValue0` as AccountViewModel
            var emailState = `$capturedValue2` as MutableState<String>
            var codeState = `$capturedValue1` as MutableState<String>
            // The email is read from slot 2 and the code from slot 1, and both are passed
            // untrimmed.
            m.account.verifyOtp(emailState.value, codeState.value)
          }
          8 -> {
            var disconnected = `$capturedValue0` as () -> Unit
            var onOpen = `$capturedValue1` as () -> Unit
            var showConfirm = `$capturedValue2` as MutableState<Boolean>
            // The confirm dialog closes before disconnected and then onOpen run, in that order.
            showConfirm.value = false
            disconnected()
            onOpen()
          }
          9 -> {
            var onPatch = `$capturedValue0` as (GuildPatch) -> Unit
            var command = `$capturedValue1` as DiscordCommand
            var current = `$capturedValue2` as DiscordCommands
            // The patch holds only this one command, set to the opposite of its current state: a
            // command in current.on is sent as false, and one outside it as true.
            val turningOn = command !in current.on
            onPatch(GuildPatch(on = mapOf(command to turningOn)))
          }
          10 -> {
            var m = `$capturedValue0` as ToysViewModel
            var dial = `$capturedValue2` as State<Float>
            var t = `$capturedValue1` as MutableState<String?>
            // toInt truncates toward zero, so a dial at 2.9 plays level 2.
            val level = dial.value.toInt()
            val onResult: (String?) -> Unit = { message -> t.value = message }
            // play runs in the view model's scope and reports through onResult, which stores the
            // message, or null, in t.
            m.viewModelScope.launch { m.play(level, onResult) }
          }
          11 -> {
            var phrases = `$capturedValue0` as ArrayList<String>
            var draft = `$capturedValue2` as MutableState<String>
            var push = `$capturedValue1` as (List<String>?) -> Unit
            val t = draft.value.trim()
            // Blank drafts, and lists already holding 20 phrases, are ignored and keep the draft;
            // otherwise the trimmed text is appended and the draft is cleared after the write.
            if (t.isNotEmpty() && phrases.size < 20) {
              PhrasesKnobWrite(phrases + t, push);draft.value = ""
            }
          }
          12 -> {
            var action = `$capturedValue0` as (JsonElement?) -> Unit
            var name = `$capturedValue1` as String
            var visible = `$capturedValue2` as MutableState<Boolean>
            // The name reaches the action as a JSON string primitive, and the picker hides
            // afterwards.
            action(JsonPrimitive(name))
            visible.value = false
          }
          13 -> {
            var settingsState = `$capturedValue0` as State<SettingsRepository.Settings>
            var pickables = `$capturedValue1` as State<List<DropEffectFile>>
            var phraseSummaries = `$capturedValue2` as State<Map<String, JsonElement>>
            // The pinned ids are computed once per call and reused for every effect in the map
            // below.
            val ids = InstalledFx.ids(settingsState.value)
            return pickables.value.map { e ->
              val summary = phraseSummaries.value[e.name] as? JsonObject
              // A black_bar type looks up the censor_bar entry, and any type without an entry
              // falls back to overlay; writesPhrases below is true only when the looked-up
              // category is censor.
              val category = CATEGORIES[if (e.type == "black_bar") "censor_bar" else e.type] ?: "overlay"
              // An effect counts as enabled unless its summary has an enabled field that parses as
              // false, so a missing summary, a missing field or a non-boolean value all give true.
              // editable needs at least one summary key besides enabled, so a summary of
              // {"enabled":true} alone gives false.
              PickableEffect(
                name = e.name,
                label = e.labelFor(),
                category = category,
                risky = (HighRiskFx.isRisky(e.name) || HighRiskFx.isRisky(e.type)),
                premium = e.type in PremiumFx.IDS,
                enabled = (summary?.get("enabled") as? JsonPrimitive)?.booleanOrNull != false,
                pinned = e.name in ids,
                writesPhrases = category == "censor",
                open = !e.isBuiltIn(),
                editable = summary?.any { prop -> prop.key != "enabled" } ?: false,
                type = e.type
              )
            }
          }
          14 -> {
            var effectName = `$capturedValue0` as String
            var selected = `$capturedValue2` as MutableState<String?>
            var pendingDelete = `$capturedValue1` as MutableState<String?>
            // Clears the selection and records this effect as the one awaiting deletion.
            selected.value = null
            pendingDelete.value = effectName
          }
          15 -> {
            var tab = `$capturedValue0` as LibraryState
            var screen = `$capturedValue2` as MutableState<LibraryState?>
            var selected = `$capturedValue1` as MutableState<Set<String>>
            // Tapping the open tab again closes it by storing null, and tapping another tab opens
            // that one; either way the selection is emptied.
            val nowOpened = if (screen.value != tab) tab else null
            screen.value = nowOpened;selected.value = emptySet()
          }
          16 -> {
            var newScreen = `$capturedValue0` as EffectPurpose
            var select = `$capturedValue1` as MutableState<Set<String>>
            var screen = `$capturedValue2` as MutableState<EffectPurpose?>
            // Unlike branch 15, this always sets the purpose, even when it is already the one
            // shown, and it also empties the selection.
            screen.value = newScreen;select.value = emptySet()
          }
          17 -> {
            var change = `$capturedValue0` as (GlitchImageSpec) -> Unit
            var spec = `$capturedValue1` as GlitchImageSpec
            var f = `$capturedValue2` as String
            // The change callback receives a copy of spec with f removed from assets, and spec
            // itself is left untouched.
            change(spec.copy(assets = spec.assets - f))
          }
          18 -> {
            var id = `$capturedValue0` as String
            var clipboard = `$capturedValue1` as ClipboardManager
            var close = `$capturedValue2` as () -> Unit
            // The semicolon ends the if, so close runs even when id is empty and nothing was
            // copied.
            if (id.isNotEmpty()) clipboard.setText(AnnotatedString(id));close()
          }
          19 -> {
            var seek = `$capturedValue0` as () -> Unit
            var schedule = `$capturedValue2` as MutableState<Boolean>
            var adjust = `$capturedValue1` as MutableState<Boolean>
            // Both flags are cleared before seek runs.
            schedule.value = false;adjust.value = false
            seek()
          }
          20 -> {
            var friend = `$capturedValue0` as FriendsViewModel
            var friend2 = `$capturedValue2` as FriendsRepository.Friend
            val ctx = `$capturedValue1` as Context
            // The friend's userId is removed through the view model, and each message the callback
            // reports is shown as a short toast.
            val id = friend2.userId
            friend.remove(id) { message ->
              Toast.makeText(ctx, message, Toast.LENGTH_SHORT).show()
            }
          }
          21 -> {
            var m = `$capturedValue0` as MarketViewModel
            var t = `$capturedValue2` as State<MarketViewModel.DetailUi>
            var nearBottom = `$capturedValue1` as MutableState<Boolean>
            // When reviews are already loading, nothing happens. Otherwise, if nearBottom is set
            // and more pages exist, the next page loads; in every other case nearBottom is only
            // set to true, so a load needs two calls when nearBottom starts false.
            if (!t.value.reviewsLoading) {
              if (nearBottom.value && t.value.reviewsHasMore) {
                val det = m._detail
                val current = det.value
                val id = current.id.takeIf { it.isNotEmpty() }
                // This re-checks the live _detail value rather than the snapshot in t, so a load
                // already started elsewhere is not repeated.
                if (id != null && !current.reviewsLoading && current.reviewsHasMore) {
                  // The loading flag is set before the coroutine starts, so a second call during
                  // the fetch fails the check above.
                  det.update { it.copy(reviewsLoading = true) }
                  m.reviewsJob = m.viewModelScope.launch {
                    // A page is appended and deduplicated by review id, keeping the first copy,
                    // and hasMore follows whether nextCursor is non-null. On failure the loaded
                    // reviews stay and only the error text changes, with a fixed fallback message
                    // when the exception has none.
                    m.market.reviews(id, det.value.reviewsNextCursor)
                      .onSuccess { page -> det.update { it.copy(reviews = (it.reviews + page.items).distinctBy { r -> r.id }, reviewsLoading = false, reviewsError = null, reviewsNextCursor = page.nextCursor, reviewsHasMore = page.nextCursor != null) } }
                      .onFailure { e -> det.update { it.copy(reviewsLoading = false, reviewsError = e.message ?: "Couldn't load reviews.") } }
                  }
                }
              } else {
                nearBottom.value = true
              }
            }
          }
          22 -> {
            var openReview = `$capturedValue0` as () -> Unit
            var liked = `$capturedValue1` as State<Boolean>
            var sheet = `$capturedValue2` as MutableState<DetailSheet?>
            // When liked, the review sheet opens; otherwise openReview runs instead.
            if (liked.value) sheet.value = DetailSheet.Review else openReview()
          }
          23 -> {
            var m = `$capturedValue0` as MarketViewModel
            var onOpen = `$capturedValue1` as () -> Unit
            var detail = `$capturedValue2` as MutableState<MarketViewModel.DetailUi>
            // Opens the profile for the listing id held in detail, then calls onOpen.
            m.viewUserProfile(detail.value.id)
            onOpen()
          }
          24 -> {
            var m = `$capturedValue0` as MarketViewModel
            var base = `$capturedValue1` as MarketListing?
            var detail = `$capturedValue2` as MutableState<MarketViewModel.DetailUi>
            val id = detail.value.id
            val title = base?.title
            // The card comes from the loaded detail's listing, else the seed, but only if its id
            // matches; failing that, it comes from the view model's cached card for the id.
            val current = m._detail.value
            val loaded = current.detail
            // the open listing only counts when it is the one asked for
            val known = if (loaded != null) loaded.listing else current.seed
            val card = known?.takeIf { it.id == id } ?: m.cachedCard(id)
            // A card with creatorSync set installs directly, using base's title, which is null
            // when base is null; any other case, including no card found, imports the profile
            // inside withBusy.
            if (card != null && card.creatorSync) {
              m.installProfile(id, title, false)
            } else {
              m.withBusy { m.importProfile(id) }
            }
          }
          25 -> {
            var m = `$capturedValue0` as MarketViewModel
            var ctx = `$capturedValue1` as Context
            var detail = `$capturedValue2` as MutableState<MarketViewModel.DetailUi>
            val send = Intent(Intent.ACTION_SEND).apply {
              type = "text/plain"
              // no share host is configured, so the default one is used
              val configured = "".trim().trimEnd('/')
              val host = if (configured.isEmpty()) "https://app.example" else configured
              // The listing id is percent-encoded before it is appended after /share/.
              putExtra(Intent.EXTRA_TEXT, host + "/share/" + DropApi.percentEncode(detail.value.id))
            }
            // The chooser gets a null title, so the system shows its own default heading.
            ctx.startActivity(Intent.createChooser(send, null))
          }
          26 -> {
            var m = `$capturedValue0` as MarketSubmission
            var onError = `$capturedValue1` as (String) -> Unit
            var onClose = `$capturedValue2` as () -> Unit
            // submit receives onClose first and onError second, the reverse of the slot order they
            // are read from.
            m.submit(onClose, onError)
          }
          27 -> {
            var switchTab = `$capturedValue0` as (String) -> Unit
            var state = `$capturedValue1` as State<MarketViewModel.BrowseUi>
            var isLatest = `$capturedValue2` as MutableIntState
            // A Sequence browse kind stores 3 and every other kind stores 2, before the switch to
            // tab "c".
            isLatest.intValue = if (state.value.kind == MarketRepository.BrowseKind.Sequence) 3 else 2
            switchTab("c")
          }
          28 -> {
            var m = `$capturedValue0` as MarketViewModel
            var e = `$capturedValue1` as TagCount
            var close = `$capturedValue2` as () -> Unit
            // Toggles the tag by name, then closes the picker.
            m.toggleTag(e.name)
            close()
          }
          else -> {
            var draft = `$capturedValue0` as MutableState<String>
            var notice = `$capturedValue1` as MutableState<String?>
            var phrases = `$capturedValue2` as MutableState<List<String>>
            val current = phrases.value
            val phrase = draft.value.trim()
            // The checks run in order: blank, then the limit of 20, then a case-insensitive
            // duplicate. The duplicate check compares the trimmed phrase after it is cut to
            // 64 characters.
            val result: Presets.AddResult = when {
              // Unlike branch 11, a blank draft is not ignored silently but produces a Refused
              // result with a message.
              phrase.isEmpty() -> Presets.AddResult.Refused("keep at least one phrase")
              current.size >= 20 -> Presets.AddResult.Refused("20 phrases is the limit")
              current.any { it.equals(phrase.take(64), ignoreCase = true) } ->
                Presets.AddResult.Refused("that phrase is already in the list")
              else -> Presets.AddResult.Added(current + phrase.take(64))
            }
            // The result, whether Added or Refused, goes to PhrasesSheetEdit together with all
            // three states; a new 70-character phrase, for example, is stored as its first 64
            // characters.
            PhrasesSheetEdit(phrases, draft, notice, result, true)
          }
        }
        return Unit
    }
}
