package com.ixlaren.drop.ui.onboarding

import androidx.compose.runtime.MutableState

import com.ixlaren.drop.ui.settings.PROCESSING_OPTIONS

import kotlinx.coroutines.CoroutineScope

internal class ClearMatchingSelection(
    private val accountUi: MutableState<Long?>,
    private val codeFrame: MutableState<Number>,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        val list = PROCESSING_OPTIONS
        val value: Long? = accountUi.value
        // codeFrame may hold any Number, and toLong drops fractions, so 3.7 compares as 3.
        val longValue: Long = codeFrame.value.toLong()
        // Clears the selection when it points at the given id.
        if (value != null && value == longValue) accountUi.value = null
    }
}
