package com.ixlaren.drop.ui

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.text.selection.TextFieldSelectionManager
import androidx.compose.foundation.text.TextDragObserver
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Moved out of DropAppCoroutines.kt: a text field's drag and tap handling over compose-foundation
// internals (TextFieldSelectionManager, TextDragObserver).

private fun launchCursorAndSelection(
    scope: CoroutineScope,
    pointerScope: PointerInputScope,
    observer: TextDragObserver,
    manager: TextFieldSelectionManager,
) {
    scope.launch {
        pointerScope.detectDragGestures(
            onDragStart = { observer.onStart(it) },
            onDragEnd = { observer.onStop() },
            onDragCancel = { observer.onCancel() },
            onDrag = { change, dragAmount ->
                change.consume()
                observer.onDrag(dragAmount)
            },
        )
    }

    scope.launch {
        pointerScope.detectTapGestures(onTap = { manager.showSelectionToolbar() })
    }
}
