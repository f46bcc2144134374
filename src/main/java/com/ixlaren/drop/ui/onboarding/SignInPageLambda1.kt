package com.ixlaren.drop.ui.onboarding

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.ixlaren.drop.online.AccountManager
import com.ixlaren.drop.ui.components.ButtonSize
import com.ixlaren.drop.ui.components.ButtonVariant
import com.ixlaren.drop.ui.components.DropTextField
import com.ixlaren.drop.ui.components.FrostButton
import com.ixlaren.drop.ui.components.Note
import com.ixlaren.drop.ui.theme.DropColors
import com.ixlaren.drop.ui.theme.FrostSans

/**
 * Sign-in form. While codeSent is false it asks for the email; once it is true it asks for
 * the code and shows where the code was sent.
 */
@Composable
fun SignInPageLambda1(
    codeSent: Boolean,
    code: String,
    onCodeChange: (String) -> Unit,
    ui: AccountManager.Ui,
    email: String,
    onEmailChange: (String) -> Unit,
    context: Context,
    onChangeEmail: () -> Unit,
) {
            // The two branches replace each other, so switching between email and code entry
            // replaces the content rather than reusing it.
            if (codeSent) {
                // Both input fields are disabled while ui.busy is true.
                val enabled = !ui.busy
                DropTextField(
                    code, onCodeChange, label = "code", placeholder = "6-digit code",
                    keyboardType = KeyboardType.Number, enabled = enabled,
                )
                Spacer(Modifier.height(6.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.CenterVertically) {
                    val sentTo = "Sent to $email"
                    val note = FrostSans.styles.note
                    Text(sentTo, color = DropColors.Mut, style = note)
                    val variant = ButtonVariant.Ghost
                    val size = ButtonSize.Small
                    FrostButton("Change", onChangeEmail, variant = variant, size = size)
                }
            } else {
                val enabled = !ui.busy
                DropTextField(
                    email, onEmailChange, label = "email", placeholder = "you@example.com",
                    keyboardType = KeyboardType.Email, enabled = enabled,
                )
                Spacer(Modifier.height(8.dp))
                Note("Sign in with the email you used on itch.io.")
            }
            Spacer(Modifier.height(10.dp))
            val err: String? = ui.error
            if (err != null) {
                val note = FrostSans.styles.note
                Text(err, color = DropColors.Err, style = note)
            }
            // Full width, 8dp top padding and at least 48dp tall, which gives the tap area a
            // minimum height. The policy link waits for its opener (BootstrapKt's lambda 9).
            val modifier = Modifier.fillMaxWidth().padding(top = 8.dp).heightIn(min = 48.dp)
            Box(modifier, contentAlignment = Alignment.CenterStart) {
                Note("Your usage of Example Cloud is governed by our Acceptable Usage Policy.")
            }
}
