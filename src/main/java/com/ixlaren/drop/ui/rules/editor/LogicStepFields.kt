/*
 * Compose editor fields for a rule's control-flow steps: go-to, conditional and set-variable, plus
 * the tests inside a conditional. Each composable reads an immutable step or test and reports
 * every edit as a copied value through onStep or onChange, so the caller must feed that value back
 * before the UI changes. IfFields renders one TestRow per test and gives each row callbacks that
 * rewrite its own index in a copied list. Changing a test's kind goes through defaultTest, which
 * builds a fresh test and carries over what still fits, and WhatFields edits the trigger of
 * sighting tests. VarValueField keeps only the text being typed in remembered state and resyncs it
 * when the written value changes.
 */
package com.ixlaren.drop.ui.rules.editor

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import com.ixlaren.drop.core.model.DoStep
import com.ixlaren.drop.core.model.Gate
import com.ixlaren.drop.core.model.Test
import com.ixlaren.drop.core.model.Trigger
import com.ixlaren.drop.core.model.VarDecl
import com.ixlaren.drop.core.model.VarFormat
import com.ixlaren.drop.core.model.VarOp
import com.ixlaren.drop.core.model.formatOf
import com.ixlaren.drop.core.model.formatVar
import com.ixlaren.drop.core.model.formatVarDelta
import com.ixlaren.drop.core.model.what
import com.ixlaren.drop.ui.components.Chip
import com.ixlaren.drop.ui.components.DurationField
import com.ixlaren.drop.ui.components.FieldFlow
import com.ixlaren.drop.ui.components.Note
import com.ixlaren.drop.ui.components.NumberField
import com.ixlaren.drop.ui.components.Seg
import com.ixlaren.drop.ui.components.hairlineTop

import kotlin.math.roundToInt

/** The gate options, in the order the chips read. */
val GATES = listOf(Gate.All, Gate.Any, Gate.One)

/** The test kinds: key to label. */
val TEST_KINDS = listOf(
    "seen" to "seen",
    "present" to "on screen",
    "var" to "variable",
    "chance" to "chance",
)

/** The detections a test can watch for: key to label. */
val SIGHT_KINDS = listOf(
    "nsfw" to "NSFW",
    "text" to "text",
    "heart_rate" to "heart rate",
    "speech" to "speech",
    "audio_out" to "system audio",
    "blink" to "blink",
    "pose" to "pose",
)

/** Go to a marker: pick one of the Marker steps in this rule, or hand off to a named sequence. */
@Composable
fun GotoFields(
    step: DoStep.Goto,
    siblings: List<DoStep>,
    setNames: List<String>,
    onStep: (DoStep) -> Unit,
) {
    // Names of the Marker steps among the siblings, with blanks dropped and duplicates collapsed
    // in first-seen order: markers "a", "", "b", "a" give ["a", "b"]. The chip's picked index is
    // looked up in this same list, so the options and the lookup must stay built from it.
    val markers =
        (siblings.filterIsInstance<DoStep.Marker>()
            .map({ it.name })
            .filter({ (it.isBlank()).not() })).distinct()
    Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        FieldFlow(label = null) {
            // "Go to" mode: jump to a marker in this rule, or hand off to a named sequence.
            Note("Go to")
            // The mode comes only from step.set: null means marker mode (index 0), and any
            // non-null value, the empty string included, means sequence mode.
            Seg(
                options = listOf("marker in this rule", "a sequence"),
                selected = if ((step.set != null)) 1 else 0,
                onSelect = { index ->
                    if (index == 0) {
                        // Going back to marker mode clears only the sequence, so a marker name
                        // chosen earlier is kept.
                        onStep(step.copy(set = null))
                    } else {
                        // The empty string rather than null keeps the step in sequence mode before
                        // a name is picked; the marker is cleared so the step names only one
                        // target.
                        onStep(step.copy(marker = "", set = ""))
                    }
                },
            )
            if ((step.set != null)) {
                // A blank sequence shows the placeholder label; a pick writes setNames at that
                // index and clears the marker again.
                ValueChip(
                    options = setNames.map { it to it },
                    selected = ((step.set?.ifBlank({ null })) ?: "the sequence"),
                    onPick = { index ->
                        onStep(
                            step.copy(
                                marker = "",
                                set = setNames.get(index),
                            ),
                        )
                    },
                )
            } else {
                // A blank marker shows the placeholder; the picked index is mapped back through
                // markers, the same list that built the options.
                ValueChip(
                    options = markers.map { it to it },
                    selected = ((step.marker.ifBlank({ null })) ?: "a marker"),
                    onPick = { index ->
                        onStep(step.copy(marker = markers.get(index)))
                    },
                )
            }
        }
        // Guidance for the current mode when there is nothing to pick.
        if ((step.set != null)) {
            // The hint depends on the current mode, so an empty sequence list is ignored while in
            // marker mode, and the reverse.
            if ((setNames.isEmpty())) {
                Note("No sequences yet. Make one on the Sequences tab.")
            }
        } else if ((markers.isEmpty())) {
            Note("Add a Marker step to jump to.")
        }
    }
}

/** The conditional step's tests, each rendered inline; picking a kind turns a test into that kind
 *  (keeping NOT and reasonable params).*/
@Composable
fun IfFields(
    step: DoStep.If,
    nsfwClasses: List<String>,
    vars: Map<String, VarDecl>,
    onStep: (DoStep) -> Unit,
) {
    Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        FieldFlow(label = null) {
            // The gate: any, all, or exactly one of the conditions below holds.
            Note("Do this when")
            // Labels are the lowercased gate names in GATES order, and the selection is the
            // current gate's position in that list, so a pick maps straight back through GATES.
            Seg(
                options = GATES.map(transform = { it.name.lowercase() }),
                selected = GATES.indexOf(element = step.gate),
                onSelect = { index ->
                    onStep(step.copy(gate = GATES.get(index = (index))))
                },
            )
            Note("of these is true.")
        }
        // Each row's callbacks capture its index and edit a fresh mutable copy of step.of, never
        // the step's own list; a removal shifts every later test down by one.
        step.of.forEachIndexed(action = { index: Int, item: Test ->
            val onChange = { test: Test ->
                val updated = step.of.toMutableList()
                updated.set(index = (index), element = (test))
                onStep(step.copy(of = updated))
            }
            val onRemove = {
                onStep(step.copy(of = step.of.toMutableList().apply { removeAt(index = (index)) }))
            }
            TestRow(item, nsfwClasses, vars, onChange, onRemove)
        })
        FieldFlow(label = null) {
            // A new test comes from defaultTest with no current test: a seen test with NOT off, at
            // least once within 60000 ms, watching the text trigger that defaultTriggerFor builds.
            TextButton(onClick = {
                onStep(step.copy(of = step.of + defaultTest("seen", null, nsfwClasses)))
            }) {
                Text(text = "Add a test")
            }
        }
    }
}

/** Sets a variable: a text value, or a number that is set, added to, or picked at random. */
@Composable
fun SetVarFields(
    step: DoStep.SetVar,
    vars: Map<String, VarDecl>,
    onStep: (DoStep) -> Unit,
) {
    // A non-null text forces text format whatever the declaration says; otherwise the format is
    // looked up by name in vars.
    val format = if (step.text != null) VarFormat.Text else vars.formatOf(step.name)
    if (format == VarFormat.Text) {
        FieldFlow(label = null) {
            Note("Set")
            TextField(value = step.name, onValueChange = { onStep(step.copy(name = it)) }, singleLine = true)
            Note("to")
            // Typing text builds a new SetVar from name, text and start alone, so any numeric
            // value, add, min or max is dropped.
            TextField(
                value = step.text ?: "",
                onValueChange = { onStep(DoStep.SetVar(name = step.name, text = it, start = step.start)) },
                singleLine = true,
            )
        }
        return
    }
    val modes = listOf("set to", "add", "random")
    // The mode checks value first, then add; anything else counts as random, even when min and max
    // are both null.
    val mode =
        if (step.value != null) 0
        else if (step.add != null) 1
        else 2
    FieldFlow(label = null) {
        Note("Set")
        TextField(value = step.name, onValueChange = { onStep(step.copy(name = it)) }, singleLine = true)
        Seg(
            options = modes,
            selected = mode,
            onSelect = { index ->
                onStep(
                    when (index) {
                        // Switching mode builds a fresh step with defaults (set to 0, add 1,
                        // random 0 to 10) and keeps only the name and start, so numbers from the
                        // old mode do not leak into the new one.
                        0 -> DoStep.SetVar(name = step.name, value = 0L, start = step.start)
                        1 -> DoStep.SetVar(name = step.name, add = 1L, start = step.start)
                        else -> DoStep.SetVar(name = step.name, min = 0L, max = 10L, start = step.start)
                    },
                )
            },
        )
        when (mode) {
            // Only the add mode passes allowDecimal, so only the delta is edited in the signed
            // delta format.
            0 -> VarValueField(written = step.value ?: 0L, format = format, onChange = { onStep(step.copy(value = it)) })
            1 -> VarValueField(
                written = step.add ?: 0L,
                format = format,
                allowDecimal = true,
                onChange = { onStep(step.copy(add = it)) },
            )
            else -> {
                // Null bounds show as 0 until edited; each bound is written on its own, with no
                // check that min stays below max.
                VarValueField(written = step.min ?: 0L, format = format, onChange = { onStep(step.copy(min = it)) })
                Note("to")
                VarValueField(written = step.max ?: 0L, format = format, onChange = { onStep(step.copy(max = it)) })
            }
        }
    }
}

/** One test in a conditional step: a row under a hairline with its kind picker, a NOT toggle and a
 *  remove control, then the per-kind parameters.*/
@Composable
private fun TestRow(test: Test, nsfwClasses: List<String>, vars: Map<String, VarDecl>, onChange: (Test) -> Unit, onRemove: () -> Unit) {
    Column(
        modifier =
            Modifier.fillMaxWidth()
                .hairlineTop()
                .padding(top = 6.dp)
        ,
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        FieldFlow(label = null) {
            // The test kind, then the NOT toggle that flips it on the same line.
            val kind =
                when (test) {
                    is Test.Seen -> "seen"
                    is Test.Present -> "present"
                    is Test.Var -> "var"
                    is Test.Chance -> "chance"
                }
            Note("If")
            ValueChip(
                options = TEST_KINDS,
                selected = kind,
                onPick = { index ->
                    onChange(defaultTest(TEST_KINDS.get(index).first, test, nsfwClasses))
                },
            )
            // The NOT flag is flipped through a copy on each concrete type, since each test type
            // has its own copy function.
            Chip(
                text = "not",
                selected = test.not,
                onClick = { val negated = !test.not
                    onChange(
                        when (test) {
                            is Test.Seen -> test.copy(not = negated)
                            is Test.Present -> test.copy(not = negated)
                            is Test.Var -> test.copy(not = negated)
                            is Test.Chance -> test.copy(not = negated)
                        },
                    )
                },
            )
            // The params for the chosen kind.
            when (test) {
                is Test.Seen -> {
                    Note("at least")
                    NumberField(
                        test.times.toString(),
                        { text ->
                            val times = text.trim().toIntOrNull()
                            // Text that does not parse as an integer is ignored, and values below
                            // 1 are raised to 1, so "0" and "-3" both store 1.
                            if (times != null) {
                                onChange(test.copy(times = times.coerceAtLeast(1)))
                            }
                        },
                        width = 76.dp,
                        keyboardType = KeyboardType.Number,
                    )
                    Note("times within")
                    DurationField(test.withinMs, { ms -> onChange(test.copy(withinMs = ms)) })
                }
                is Test.Present -> {}
                is Test.Var -> {
                    // Same rule as in SetVarFields: a stored text keeps the test in text format,
                    // even after that text is cleared to an empty string.
                    val format = if (test.text != null) VarFormat.Text else vars.formatOf(test.name)
                    val ops = VarOp.entries
                    TextField(value = test.name, onValueChange = { onChange(test.copy(name = it)) }, singleLine = true)
                    ValueChip(
                        options = ops.map(transform = { op ->
                            op.name to op.name
                        }),
                        selected = test.op.name,
                        onPick = { index -> onChange(test.copy(op = ops.get(index))) },
                    )
                    if (format == VarFormat.Text) {
                        TextField(
                            value = test.text ?: "",
                            onValueChange = { typed ->
                                val op = test.op.takeIf { ops.contains(it) } ?: VarOp.Eq
                                onChange(test.copy(op = op, value = null, text = typed))
                            },
                            singleLine = true,
                        )
                    } else {
                        // A numeric edit clears the text, which lets the format fall back to the
                        // declared one on the next render.
                        VarValueField(
                            written = test.value ?: 0L,
                            format = format,
                            onChange = { value -> onChange(test.copy(value = value, text = null)) },
                        )
                    }
                }
                is Test.Chance -> {
                    // The chance itself, as a percent (0–100).
                    NumberField(
                        (test.p * 100).roundToInt().toString(),
                        { text ->
                            val percent = text.trim().toIntOrNull()
                            // Non-integer text is ignored and the percent is clamped to 0–100
                            // before becoming a fraction: "37" stores 0.37 and "150" stores 1.0,
                            // and a stored 0.5 shows as "50".
                            if (percent != null) {
                                onChange(test.copy(p = percent.coerceIn(0, 100) / 100.0f))
                            }
                        },
                        width = 76.dp,
                        keyboardType = KeyboardType.Number,
                    )
                    Note("%")
                }
            }
            TextButton(onClick = onRemove) {
                Text(text = "remove")
            }
        }
        // The detection a sighting test watches for, under the kind picker.
        when (test) {
            is Test.Seen -> {
                // Sighting tests are offered all seven detection kinds.
                WhatFields(
                    trigger = test.what,
                    nsfwClasses = nsfwClasses,
                    audioOutOnly = (false),
                    onChange = { onChange(test.copy(what = it)) },
                )
            }
            is Test.Present -> {
                // Presence tests pass audioOutOnly as true, which limits the kind picker to the
                // first three entries of SIGHT_KINDS.
                WhatFields(
                    trigger = test.what,
                    nsfwClasses = nsfwClasses,
                    audioOutOnly = (true),
                    onChange = { onChange(test.copy(what = it)) },
                )
            }
            is Test.Var, is Test.Chance -> {}
        }
    }
}

/**
 * Edits a variable's numeric value as text in the given format and hands the text changes to
 * varTyped, which reports them through onChange. The remembered box is keyed on format alone, so
 * it is rebuilt only when the format changes and survives every other recomposition.
 */
@Composable
internal fun VarValueField(written: Long, format: VarFormat, allowDecimal: Boolean = (false), onChange: (Long) -> Unit) {
    // Kept as a value plus the write we last made, so a value changed from outside re-renders the
    // text while the text being typed survives every keystroke.
    val field =
        remember(key1 = (format), calculation = {
            VarBox(written, text = 
                    if (allowDecimal)
                        formatVarDelta(written, format).removePrefix(prefix = ("+"))
                    else 
                        formatVar(written, format)
            )
        })
    // Only a change in the caller's written value rewrites the text; while it is unchanged, the
    // typed text is left as it is, even when it would not format to the same string.
    if (field.written != written) {
        field.text =
            if (allowDecimal)
                // For deltas only a leading "+" is stripped, so positive deltas show bare and
                // negative ones keep their minus sign.
                formatVarDelta(written, format).removePrefix(prefix = ("+"))
            else 
                formatVar(written, format)
        field.written = written
    }
    // The number format gets a narrower field and a numeric keyboard; every other format gets a
    // wider field and the text keyboard.
    NumberField(
        field.text,
        varTyped(field, format, onChange),
        width = (if (format == VarFormat.Number) 72 else 88).dp,
        keyboardType = if (format == VarFormat.Number) KeyboardType.Number else KeyboardType.Text,
    )
}

/** What to watch for: a kind picker (a presence offers only the first three kinds, and an unknown
 *  current kind is kept as its own option) and the trigger's own parameters.*/
@Composable
private fun WhatFields(trigger: Trigger, nsfwClasses: List<String>, audioOutOnly: Boolean, onChange: (Trigger) -> Unit) {
    // A presence can only be triggered by an NSFW, text or heart-rate event.
    val kinds =
        if (audioOutOnly) (SIGHT_KINDS.take(n = (3))) else SIGHT_KINDS
    // The current trigger's kind key is what the chip shows as selected.
    val kind = trigger.kindKey()
    // A kind outside the offered list is appended as its own option: a presence whose trigger kind
    // is "speech" gets four options with "speech" last. Picks index into choices, so that extra
    // option maps back to its own kind.
    val choices = if ((kinds.none { it.first == kind })) (kinds + (kind to kind)) else kinds
    FieldFlow(label = null) {
        // The trigger kind.
        ValueChip(
            options = choices,
            selected = kind,
            onPick = { index ->
                onChange(defaultTriggerFor(choices.get(index).first, trigger, nsfwClasses))
            },
        )
    }
    // The trigger's own parameters follow the picker, under the same onChange.
    TriggerFields(trigger, nsfwClasses, onChange)
}

/** A fresh test of the given kind, keeping NOT and whatever params of the current test still fit. */
private fun defaultTest(kind: String, current: Test?, nsfwClasses: List<String>): Test {
    // NOT always carries over from the current test, and is false when there is none.
    val not = current?.not ?: false
    // The watched trigger is taken from the current test when there is one, so a seen or presence
    // test can keep it across a kind change.
    val what = current?.what
    return when (kind) {
        "seen" -> Test.Seen(
            what ?: defaultTriggerFor("text", Trigger.Manual, nsfwClasses),
            (current as? Test.Seen)?.times ?: 1,
            (current as? Test.Seen)?.withinMs ?: 60000L,
            not,
        )
        "var" -> Test.Var("count", VarOp.Lt, 5L, null, not)
        "present" -> {
            // A presence keeps the old trigger only if its kind is among the first three
            // SIGHT_KINDS (nsfw, text, heart_rate); otherwise it starts from an NSFW trigger. Any
            // kind key other than seen, var or present, "chance" included, falls through to a 0.5
            // chance.
            val kept =
                what?.takeIf { trigger ->
                    SIGHT_KINDS.take(3).any { it.first == trigger.kindKey() }
                }
            Test.Present(kept ?: defaultTriggerFor("nsfw", Trigger.Manual, nsfwClasses), not)
        }
        else -> Test.Chance(0.5f, not)
    }
}
