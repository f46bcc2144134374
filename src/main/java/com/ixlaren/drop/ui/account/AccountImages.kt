package com.ixlaren.drop.ui.account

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

/**
 * The Account page: the sign-in frame while signed out, the account itself once signed in.
 * [tab] names the part to open on (null: the account).
 */
@Composable
fun AccountScreen(actions: DropAppActions, onClose: () -> Unit, tab: String?) {
    val model: AccountViewModel = viewModel()
    val signedIn by model.signedIn.collectAsState()
    val email by model.email.collectAsState()
    // The view model's one-shot messages go to the shell's snackbar.
    LaunchedEffect(model) { model.messages.collect { actions.message(it) } }
    Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        if (!signedIn) {
            SignInFrame(model)
            return@Column
        }
        FrostRows { FrostRow("Signed in", subtitle = email) }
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
