/*
 * Acts as a zero-argument function whose behaviour is fixed by the id passed to its constructor.
 * invoke switches on that id and does one of four things: it builds a new Compose state holder
 * with a starting value, completes the pending SealedEdit reply with a choice, emits a debug
 * TextSeen event, or returns a JSON element serializer descriptor. Every call to a state-building
 * branch returns a new holder.
 */
package com.ixlaren.drop.ui.rules

import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.ixlaren.drop.capture.DebugDetectionBus
import com.ixlaren.drop.core.engine.EngineEvent
import com.ixlaren.drop.data.Presets
import com.ixlaren.drop.ui.profiles.SealedEdit
import com.ixlaren.drop.ui.settings.SettingsViewModel
import com.ixlaren.drop.ui.shell.FOR_CHIPS

import kotlinx.serialization.json.JsonArraySerializer
import kotlinx.serialization.json.JsonLiteralSerializer
import kotlinx.serialization.json.JsonNullSerializer
import kotlinx.serialization.json.JsonObjectSerializer
import kotlinx.serialization.json.JsonPrimitiveSerializer

class RulesHomeLambda0 : Function0<Any?> {
    val `$id$class`: Int

    constructor(model: SettingsViewModel, `$id`: Int) {
        this.`$id$class` = `$id`
    }

    constructor(`$id`: Int) {
        this.`$id$class` = `$id`
    }

    /**
     * The return type is Any? because the branches mix state holders, Unit and descriptors, so
     * callers must cast the result to the type that matches their id.
     */
    override fun invoke(): Any? {
        when (this.`$id$class`) {
            0 -> {
                return mutableIntStateOf(0)
            }
            1 -> {
                return mutableStateOf("")
            }
            2 -> {
                return mutableStateOf(Presets.defaultChosen.toList())
            }
            3 -> {
                // Map.getValue throws NoSuchElementException when the key is absent, so
                // defaultPhrases must contain this key before this branch runs; branch 4 has the
                // same rule for its key.
                return mutableStateOf(Presets.defaultPhrases.getValue("unlock-affirm"))
            }
            4 -> {
                return mutableStateOf(Presets.defaultPhrases.getValue("flash-affirm"))
            }
            5 -> {
                return mutableStateOf(false)
            }
            6 -> {
                return mutableStateOf("sleep")
            }
            7 -> {
                return mutableStateOf(false)
            }
            8 -> {
                return mutableStateOf("")
            }
            9 -> {
                return mutableStateOf(false)
            }
            10 -> {
                return mutableStateOf<String?>(null)
            }
            11 -> {
                return mutableStateOf(0L)
            }
            12 -> {
                // The safe call does nothing when no reply is pending; otherwise the waiting side
                // receives Cancel. Branches 13 and 14 work the same way with Copy and Anyway.
                SealedEdit.reply?.complete(SealedEdit.Choice.Cancel)
                return Unit
            }
            13 -> {
                SealedEdit.reply?.complete(SealedEdit.Choice.Copy)
                return Unit
            }
            14 -> {
                SealedEdit.reply?.complete(SealedEdit.Choice.Anyway)
                return Unit
            }
            15 -> {
                return mutableStateOf(emptyList<Any?>())
            }
            16 -> {
                // The Boolean result of tryEmit is ignored, so this branch returns Unit whether or
                // not the event was accepted. Branch 17 differs only in its text.
                DebugDetectionBus._events.tryEmit(EngineEvent.TextSeen("hypno", SettingsViewModel.centerRect(), emptyList(), emptyList()))
                return Unit
            }
            17 -> {
                DebugDetectionBus._events.tryEmit(EngineEvent.TextSeen("sleep", SettingsViewModel.centerRect(), emptyList(), emptyList()))
                return Unit
            }
            18 -> {
                return mutableStateOf(false)
            }
            19 -> {
                return mutableStateOf(false)
            }
            20 -> {
                return SnapshotStateList<Any?>()
            }
            21 -> {
                return mutableIntStateOf(0)
            }
            22 -> {
                return mutableStateOf(false)
            }
            23 -> {
                return mutableStateOf("")
            }
            24 -> {
                // Only reads FOR_CHIPS; the result is always Unit.
                FOR_CHIPS
                return Unit
            }
            25 -> {
                // Ids 25 to 28 each return one JSON element descriptor; every other id not matched
                // above, including negative ones, reaches the array descriptor in else.
                return JsonPrimitiveSerializer.descriptor
            }
            26 -> {
                return JsonNullSerializer.descriptor
            }
            27 -> {
                return JsonLiteralSerializer.descriptor
            }
            28 -> {
                return JsonObjectSerializer.descriptor
            }
            else -> {
                return JsonArraySerializer.descriptor
            }
        }
    }
}
