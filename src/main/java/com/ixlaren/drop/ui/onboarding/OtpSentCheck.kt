package com.ixlaren.drop.ui.onboarding

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.ixlaren.drop.online.AccountManager.Ui

import kotlinx.coroutines.CoroutineScope

internal class OtpSentCheck(
    private val accountUi: State<Ui>,
    private val codeFrame: MutableState<Boolean>,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // This only opens the code frame and never closes it when otpSent is false.
        if (accountUi.value.otpSent) codeFrame.value = true
    }
}
