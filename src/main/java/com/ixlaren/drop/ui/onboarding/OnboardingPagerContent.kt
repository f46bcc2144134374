/*
 * Draws one page of the onboarding pager: the page index picks a step value from steps, and that
 * value chooses which page composable runs. Each page gets a "Step n of total" label, plus a tag
 * from stepTagLabel when the step has one. Pages read their inputs from the shared State objects
 * passed in. Their callbacks write back into the MutableState ones, so the hosting screen and this
 * content see the same values. Click handlers are wrapped in remember so the same action object
 * survives recomposition.
 */
package com.ixlaren.drop.ui.onboarding

import android.Manifest
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.ixlaren.drop.capture.nsfw.ModelState
import com.ixlaren.drop.capture.nsfw.NsfwModel
import com.ixlaren.drop.data.Presets
import com.ixlaren.drop.online.AccountManager
import com.ixlaren.drop.online.Entitlements
import com.ixlaren.drop.online.FriendsRepository
import com.ixlaren.drop.online.OnlineStore
import kotlinx.coroutines.CoroutineScope

/** Content of one onboarding pager page; the page index selects the setup step shown. */
internal class OnboardingPagerContent(
    private val steps: ArrayList<Int>,
    private val setupPath: MutableState<SetupPath>,
    private val context: Context,
    private val launcher: ManagedActivityResultLauncher<String, Boolean>,
    private val isOnlineAvailable: Boolean,
    private val showUnlockHint: Boolean,
    private val scope: CoroutineScope,
    private val nothingFound: MutableState<Boolean>,
    private val linking: MutableState<Boolean>,
    private val pinState: MutableState<String>,
    private val emailState: MutableState<String>,
    private val code: MutableState<String>,
    private val codeSent: MutableState<Boolean>,
    private val friendsRepo: FriendsRepository,
    private val sleepWord: MutableState<String>,
    private val nsfwModel: NsfwModel,
    private val pickedItems: MutableState<List<String>>,
    private val modelQueued: Boolean,
    private val overlayAllowed: MutableState<Boolean>,
    private val notificationsAllowed: MutableState<Boolean>,
    private val accountState: State<OnlineStore.OnlineState>,
    private val entitlementsState: State<Entitlements?>,
    private val checking: MutableState<Boolean>,
    private val accountUiState: State<AccountManager.Ui>,
    private val myCode: State<String>,
    private val friendsListState: State<List<FriendsRepository.Friend>>,
    private val friendBusy: MutableState<Boolean>,
    private val friendError: MutableState<String?>,
    private val controlsState: State<List<String>>,
    private val modelState: State<ModelState>,
    private val phraseSheet: MutableState<Presets.Preset?>,
    private val performanceSheet: MutableState<Boolean>,
) {


    @Composable
    operator fun invoke(
        pagerScope: PagerScope,
        page: Int,
    ) {
        // A page index beyond the end of steps yields null, and the page then draws nothing.
        val step = steps.getOrNull(page) ?: return
        // The number comes from the first position holding this step value; for steps [1, 2, 21,
        // 14] and page 2, step is 21, idx is 3 and total is 4.
        val idx = steps.indexOf(step) + 1
        val total = steps.size
        val title = "Step $idx of $total"
        val tagText = step.stepTagLabel
        // A tagged step reads like "Step 3 of 4 · Pick"; an untagged one such as 14 keeps just
        // "Step 4 of 4".
        val label = tagText?.let { value -> "$title \u00b7 $value" } ?: title
        // Branches match on the step value, not the page index, and every value not listed here
        // falls through to ReadySoloPage.
        when (step) {

            1 -> ForkPage(
                    label,
                    setupPath.value,
                    { path -> setupPath.value = path },
                )

            2 -> PermissionsPage(
                    label,
                    overlayAllowed.value,
                    notificationsAllowed.value,
                    {
                        // The package: URI built from this app's package name aims the overlay
                        // settings screen at this app.
                        val uri = Uri.parse("package:" + context.packageName)
                        context.startActivity(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, uri))
                    },
                    { launcher.launch(Manifest.permission.POST_NOTIFICATIONS) },
                )

            // The account step swaps pages on accountState: it shows sign-in until the state
            // reports signedIn, then the unlock page, and it redraws as soon as that state
            // changes.
            11 -> if (!accountState.value.signedIn) run {
                    // The hint is set only on the Control path; other paths pass null.
                    val signInHint: String? = if (setupPath.value == SetupPath.Control) "Log in to let others control your phone." else null
                    SignInPage(
                        label,
                        signInHint,
                        emailState.value,
                        { emailState.value = it },
                        code.value,
                        { code.value = it },
                        accountUiState.value,
                        codeSent.value,
                        {
                            // Change goes back to the email, dropping the code typed so far.
                            codeSent.value = false
                            code.value = ""
                        },
                    )
                } else {
                    // Subscribing and buying both open the itch buy page.
                    UnlockPage(
                        isOnlineAvailable,
                        label,
                        accountState.value.email,
                        showUnlockHint,
                        entitlementsState.value?.itch,
                        nothingFound.value,
                        pinState.value,
                        checking.value,
                        { openBuyPage(context) },
                        { openBuyPage(context) },
                        remember(scope, nothingFound) { AlreadyBoughtAction(scope, checking, nothingFound) },
                        remember(scope, context, linking, pinState) {
                            // Each action is kept across recompositions and is rebuilt only when
                            // one of its listed remember keys changes.
                            OnboardingUnlockAction(scope, checking, context, linking, pinState)
                        },
                    )
                }

            // The fourth argument is false while AddFriendAction has an add in flight, since it
            // sets friendBusy before launching and clears it when done; the trigger switch calls
            // the repository directly.
            13 -> FriendPage(
                    label,
                    myCode.value,
                    friendsListState.value,
                    !friendBusy.value,
                    friendError.value,
                    remember(scope, friendsRepo) { AddFriendAction(scope, friendBusy, friendError, friendsRepo) },
                    friendsRepo::setAllowTrigger,
                )

            // The toggle assigns a new list so the state notices the change: with [a], turning b
            // on gives [a, b], and turning a off then gives [b].
            21 -> PickPage(
                    label,
                    pickedItems.value.toSet(),
                    sleepWord.value,
                    { sleepWord.value = it },
                    nsfwModel,
                    modelState.value,
                    { item, on -> pickedItems.value = if (on) pickedItems.value + item else pickedItems.value - item },
                    { preset -> phraseSheet.value = preset },
                    { performanceSheet.value = true },
                )

            // The Control path's last page shows friends and controls; any other step value ends
            // on the solo ready page with the picks, model status and permission flags.
            14 -> ReadyControlPage(
                    label,
                    friendsListState.value,
                    controlsState.value,
                )

            else -> ReadySoloPage(
                    label,
                    pickedItems.value.toSet(),
                    sleepWord.value,
                    remember(scope) { RetryDownloadAction(scope) },
                    modelState.value,
                    notificationsAllowed.value,
                    overlayAllowed.value,
                    modelQueued,
                )
        }
    }
}

/**
 * Short tag for each known step value; steps without one, such as 14, return null and get no tag.
 */
private val Int.stepTagLabel get() = when (this) {
    1 -> "Start"
    2 -> "Permissions"
    11 -> "Account"
    13 -> "Friends"
    21 -> "Pick"
    else -> null
}
