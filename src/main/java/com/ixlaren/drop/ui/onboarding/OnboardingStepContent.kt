/*
 * Renders the bottom action buttons for one onboarding page, choosing a layout by the integer step
 * it was built with. Page moves go through OnboardingPagerNav with the shared items list, pager
 * state and coroutine scope. Leaving setup goes through OnboardingSetupExit or finishWithSpiral,
 * both of which receive the exit callback. The sign-in page reads the shared email, code,
 * codeSent, turnstile token and account UI states, and calls requestOtp and verifyOtp on
 * AppGraph.accountManager. Content reads several State values during composition, so changes to
 * them recompose it and refresh the button labels and enabled flags.
 */
package com.ixlaren.drop.ui.onboarding

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp
import com.ixlaren.drop.AppGraph
import com.ixlaren.drop.capture.nsfw.ModelState
import com.ixlaren.drop.capture.nsfw.NsfwModel
import com.ixlaren.drop.capture.nsfw.NsfwModelSource
import com.ixlaren.drop.online.AccountManager
import com.ixlaren.drop.online.OnlineStore
import kotlinx.coroutines.launch

/**
 * The class keeps no state of its own. Every value comes from the caller, and the MutableState and
 * State holders are shared objects that the buttons read during composition or when clicked.
 */
@OptIn(ExperimentalFoundationApi::class)
internal class OnboardingStepContent(private val step: Int,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val callback: (SetupExit) -> Unit,
    private val items: ArrayList<Int>,
    private val pagerState: androidx.compose.foundation.pager.PagerState,
    private val onlineState: State<OnlineStore.OnlineState>,
    private val finalStep: Boolean,
    private val showNext: Boolean,
    private val email: MutableState<String>,
    private val code: MutableState<String>,
    private val codeSent: MutableState<Boolean>,
    private val accountUi: State<AccountManager.Ui>,
    private val turnstileToken: MutableState<String?>,
    private val setupPath: MutableState<SetupPath>,
    private val offerDownload: Boolean,
    private val model: NsfwModel,
    private val modelState: State<ModelState>) {
    /**
     * Click handlers are wrapped in remember keyed on the objects they capture. The same lambda is
     * reused across recompositions and is rebuilt only when one of those key objects is replaced.
     */
    @Composable
    public fun Content() {
        // Bottom buttons for the given onboarding step
        when (step) {
            // The first step offers Next, plus a ghost skip button placed after the Row rather
            // than inside it, so it sits below the row in the surrounding layout.
            1 -> {
                androidx.compose.foundation.layout.Row(modifier = androidx.compose.ui.Modifier.fillMaxWidth(), horizontalArrangement = androidx.compose.foundation.layout.Arrangement.Start, verticalAlignment = androidx.compose.ui.Alignment.Top) {
                    Primary(
                        text = "Next",
                        onClick = remember(items, pagerState) { OnboardingPagerNav(items, pagerState, scope, 0) },
                    )
                }
                // The skip button passes 1 to OnboardingSetupExit, while step 14 passes 0, so the
                // two exits are told apart only by that integer.
                com.ixlaren.drop.ui.components.FrostButton(text = "Skip this, I'll be controlling someone else", onClick = remember(scope, callback) { OnboardingSetupExit(scope, callback, 1) }, variant = com.ixlaren.drop.ui.components.ButtonVariant.Ghost, enabled = true)
            }
            // Back and Next sit side by side with 8 dp between them, and each passes its own
            // integer to OnboardingPagerNav.
            13 -> {
                androidx.compose.foundation.layout.Row(modifier = androidx.compose.ui.Modifier.fillMaxWidth(), horizontalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(8.dp), verticalAlignment = androidx.compose.ui.Alignment.Top) {
                    Secondary(text = "Back", onClick = remember(items, scope, pagerState) { OnboardingPagerNav(items, scope, pagerState, 2) })
                    Primary(
                        text = "Next",
                        onClick = remember(items, scope, pagerState) { OnboardingPagerNav(items, scope, pagerState, 3) },
                    )
                }
            }
            14 -> {
                androidx.compose.foundation.layout.Row(modifier = androidx.compose.ui.Modifier.fillMaxWidth(), horizontalArrangement = androidx.compose.foundation.layout.Arrangement.Start, verticalAlignment = androidx.compose.ui.Alignment.Top) {
                    // This step has no Back button; its only action leaves setup through
                    // OnboardingSetupExit with 0.
                    Primary(text = "Turn Sub Control on", onClick = remember(scope, callback) { OnboardingSetupExit(scope, callback, 0) })
                }
            }
            21 -> {
                androidx.compose.foundation.layout.Row(modifier = androidx.compose.ui.Modifier.fillMaxWidth(), horizontalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(8.dp), verticalAlignment = androidx.compose.ui.Alignment.Top) {
                    Secondary(text = "Back", onClick = remember(items, scope, pagerState) { OnboardingPagerNav(items, scope, pagerState, 4) })
                    // Size of the model still to be downloaded, 0 when nothing is needed
                    val downloadMb = if (offerDownload) {
                        val src = model.source
                        // A size is shown only when all three conditions hold: a download is
                        // offered, the model source is a Download, and the model is not yet Ready.
                        // For example, sizeMb 40 with a still-loading model gives 40, but the same
                        // model once Ready gives 0.
                        if (src is NsfwModelSource.Download && modelState.value !is ModelState.Ready) {
                            model.sizeMb
                        } else {
                            0
                        }
                    } else {
                        0
                    }
                    
                    // With downloadMb 40 the label reads "Download 40 MB and continue". Any value
                    // of 0 or less falls back to "Continue".
                    Primary(
                        text = if (downloadMb > 0) "Download $downloadMb MB and continue" else "Continue",
                        onClick = remember(offerDownload, model, scope, items, pagerState) {
                            {
                                // The label is computed from the current model state, but the
                                // click passes offerDownload and the model to onboardingContinue,
                                // which makes its own decision about what to do.
                                onboardingContinue(model, scope, items, pagerState, offerDownload)
                            }
                        },
                    )
                }
            }
            22 -> {
                androidx.compose.foundation.layout.Row(modifier = androidx.compose.ui.Modifier.fillMaxWidth(), horizontalArrangement = androidx.compose.foundation.layout.Arrangement.Start, verticalAlignment = androidx.compose.ui.Alignment.Top) {
                    // The click only starts a coroutine on the supplied scope, and
                    // finishWithSpiral runs inside it with the exit callback.
                    Primary(text = "Turn on and show me a spiral", onClick = remember(scope, callback) { { scope.launch { finishWithSpiral(callback) } } })
                }
            }
            11 -> {
                val st = onlineState.value
                // Signed-in users get page navigation. Everyone else gets the email and code form,
                // whose buttons depend on whether a code was already sent.
                if (st.signedIn) {
                    androidx.compose.foundation.layout.Row(modifier = androidx.compose.ui.Modifier.fillMaxWidth(), horizontalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(8.dp), verticalAlignment = androidx.compose.ui.Alignment.Top) {
                        Secondary(text = "Back", onClick = remember(items, scope, pagerState) { OnboardingPagerNav(items, scope, pagerState, 6) })
                        if (finalStep) {
                            // On the final step Next stays visible but disabled. Its remembered
                            // no-op lambda keeps the same handler across recompositions.
                            Primary(text = "Next", enabled = false, onClick = remember { {} })
                        } else if (showNext) {
                            Primary(
                                text = "Next",
                                onClick = remember(items, pagerState) { OnboardingPagerNav(items, pagerState, scope, 7) },
                            )
                        } else {
                            // weight(1f) makes this button take all the Row width left after the
                            // Back button.
                            com.ixlaren.drop.ui.components.FrostButton(text = "Try for now", onClick = remember(items, pagerState) { OnboardingPagerNav(items, pagerState, scope, 8) }, modifier = androidx.compose.ui.Modifier.weight(1f), size = com.ixlaren.drop.ui.components.ButtonSize.Big)
                        }
                    }
                } else {
                    androidx.compose.foundation.layout.Row(modifier = androidx.compose.ui.Modifier.fillMaxWidth(), horizontalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(8.dp), verticalAlignment = androidx.compose.ui.Alignment.Top) {
                        if (codeSent.value) {
                            // This handler has no remember keys but captures the MutableState
                            // objects themselves. It therefore reads email.value and
                            // turnstileToken.value at click time and sends the current text, not
                            // the text from first composition.
                            Secondary(
                                text = "Resend code",
                                enabled = !accountUi.value.busy,
                                onClick = remember { { AppGraph.accountManager.requestOtp(email.value, turnstileToken.value) } },
                            )
                            // Sign in needs an idle account manager and a code exactly 6
                            // characters long. "12345" keeps it disabled and "123456" enables it.
                            val signEnabled = !accountUi.value.busy && code.value.length == 6
                            Primary(text = "Sign in", enabled = signEnabled, onClick = remember(email, code) { { AppGraph.accountManager.verifyOtp(email.value, code.value) } })
                        } else {
                            Secondary(
                                text = "Back",
                                onClick = remember(items, scope, pagerState) { OnboardingPagerNav(items, scope, pagerState, 9) },
                            )
                            // The only email check here is the presence of "@". "a@b" enables Send
                            // code, while "ab" or any input during a busy state does not.
                            val sendEnabled = !accountUi.value.busy && email.value.contains("@")
                            Primary(text = "Send code", enabled = sendEnabled, onClick = remember { { AppGraph.accountManager.requestOtp(email.value, turnstileToken.value) } })
                        }
                    }
                    // The Solo path adds a ghost "Try for now" button under the form, letting the
                    // user move on without signing in.
                    if (setupPath.value == SetupPath.Solo) {
                        com.ixlaren.drop.ui.components.FrostButton(text = "Try for now", onClick = remember(items, pagerState) { OnboardingPagerNav(items, pagerState, scope, 1) }, variant = com.ixlaren.drop.ui.components.ButtonVariant.Ghost, enabled = true)
                    }
                }
            }
            else -> {
                // Any step number not matched above, including all other pages, shows just a
                // single Next button.
                androidx.compose.foundation.layout.Row(modifier = androidx.compose.ui.Modifier.fillMaxWidth(), horizontalArrangement = androidx.compose.foundation.layout.Arrangement.Start, verticalAlignment = androidx.compose.ui.Alignment.Top) {
                    Primary(
                        text = "Next",
                        onClick = remember(items, pagerState) { OnboardingPagerNav(items, pagerState, scope, 5) },
                    )
                }
            }
        }
    }
}
