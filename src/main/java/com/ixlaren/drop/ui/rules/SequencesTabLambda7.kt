/*
 * The returned lambdas read the state only when invoked, so they submit the latest edited value,
 * and onSubmit always runs before onDismiss.
 */
package com.ixlaren.drop.ui.rules

import androidx.compose.runtime.MutableState

// Confirm handlers: hand the current field value on, then dismiss.
fun submitValue(
    onSubmit: (String) -> Unit,
    onDismiss: () -> Unit,
    value: MutableState<String>,
): () -> Unit = {
    onSubmit(value.value)
    onDismiss()
}

/**
 * Only leading and trailing whitespace is dropped, and inner spaces are kept.
 */
fun submitTrimmedValue(
    onSubmit: (String) -> Unit,
    onDismiss: () -> Unit,
    value: MutableState<String>,
): () -> Unit = {
    onSubmit(value.value.trim())
    onDismiss()
}

fun <T> submitList(
    onSubmit: (List<T>) -> Unit,
    onDismiss: () -> Unit,
    value: MutableState<List<T>>,
): () -> Unit = {
    onSubmit(value.value)
    onDismiss()
}
