/*
 * Builds the screens for making and editing a rule from a setup. AddRulePage lists one row per
 * SetupId plus two advanced entries. SetupFormPage keeps a draft of the SetupValues and a map of
 * half-typed field texts under the keys "words" and "custom", and renders SetupForm, which picks
 * sections by the draft's type. Every chip row, slider and WordsField reports its change through
 * callbacks and holds no state of its own. On save, the page folds the typed texts in with
 * withTyped, checks them with missing, and builds the Rule with setupDraft before asking for
 * confirmation or committing.
 */
package com.ixlaren.drop.ui.rules.setups

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AssistChip
import androidx.compose.material3.FilterChip
import androidx.compose.material3.InputChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.compose.viewModel
import com.ixlaren.drop.capture.nsfw.NsfwModel
import com.ixlaren.drop.core.data.SettingsRepository
import com.ixlaren.drop.core.model.DoStep
import com.ixlaren.drop.core.model.EffectSpec
import com.ixlaren.drop.core.model.HexColor
import com.ixlaren.drop.core.model.Rule
import com.ixlaren.drop.core.model.effectNamed
import com.ixlaren.drop.core.model.toSpec
import com.ixlaren.drop.ui.components.AdvancedDisclosure
import com.ixlaren.drop.ui.components.Banner
import com.ixlaren.drop.ui.components.ButtonSize
import com.ixlaren.drop.ui.components.ButtonVariant
import com.ixlaren.drop.ui.components.ChipFlow
import com.ixlaren.drop.ui.components.FrostButton
import com.ixlaren.drop.ui.components.FrostIcons
import com.ixlaren.drop.ui.components.FrostRow
import com.ixlaren.drop.ui.components.FrostSubBar
import com.ixlaren.drop.ui.components.LiftedRow
import com.ixlaren.drop.ui.components.SectionLabel
import com.ixlaren.drop.ui.components.SliderRow
import com.ixlaren.drop.ui.components.StackRow
import com.ixlaren.drop.ui.components.Tone
import com.ixlaren.drop.ui.components.formatDurationCompact
import com.ixlaren.drop.ui.effects.ApplyEffectPicker
import com.ixlaren.drop.ui.effects.ColourKnob
import com.ixlaren.drop.ui.effects.EffectPreview
import com.ixlaren.drop.ui.effects.Knob
import com.ixlaren.drop.ui.effects.PickableEffect
import com.ixlaren.drop.ui.effects.previewStillSec
import com.ixlaren.drop.ui.effects.rememberEffectFiles
import com.ixlaren.drop.ui.rules.RulesViewModel
import com.ixlaren.drop.ui.rules.editor.DeleteConfirmSheet
import com.ixlaren.drop.ui.rules.editor.DiscardConfirmSheet
import com.ixlaren.drop.ui.rules.editor.EditorActions
import com.ixlaren.drop.ui.rules.editor.ModalityBanner
import com.ixlaren.drop.ui.rules.editor.StuckScreenSheet
import com.ixlaren.drop.ui.theme.DropColors
import com.ixlaren.drop.ui.theme.FrostRadius
import java.util.Locale
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/// The add-rule door: one row per setup, then the two advanced doors.
@Composable
fun AddRulePage(
    arch: String?,
    onBack: () -> Unit,
    onSetup: (SetupId) -> Unit,
    onAdvanced: () -> Unit,
    onSequence: () -> Unit,
) {
    // The sub bar stays fixed while the inner column takes the remaining height through weight(1f)
    // and scrolls on its own.
    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top) {
        FrostSubBar(title = "New rule", onBack = onBack, trailing = arch)
        Column(
            Modifier.weight(1f).verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp).padding(top = 14.dp, bottom = 24.dp).navigationBarsPadding(),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Rows follow the declaration order of SetupId.entries; each passes its own id to
            // onSetup and draws its face through SetupThumb inside the fixed-size Thumb box.
            SetupId.entries.forEach { door ->
                LiftedRow(door.title, onClick = { onSetup(door) }, leading = { Thumb { SetupThumb(door) } }) {}
            }
            SectionLabel("or")
            DoorRow("Automation builder", FrostIcons.sliders, onAdvanced)
            DoorRow("Trigger sequence", FrostIcons.stack, onSequence)
        }
    }
}

@Composable
fun DoorRow(title: String, icon: ImageVector, onClick: () -> Unit) {
    // The icon is decorative, so it gets a null contentDescription, and the trailing content slot
    // is left empty.
    LiftedRow(title, onClick = onClick, leading = { Image(icon, contentDescription = null) }) {}
}

/// Dispatch to the form of the setup's values. [onValues] carries every edit
/// straight back; [typed] holds the half-typed drafts of the word fields.
@Composable
fun SetupForm(
    values: SetupValues,
    onValues: (SetupValues) -> Unit,
    vocab: NsfwVocab,
    effectFiles: List<PickableEffect>,
    spiralBase: EffectSpec.HypnoSpiral,
    typed: Map<String, String>,
    onTyped: (String, String) -> Unit,
) {
    // Built once as a lambda so the Words, Spiral and Affirm forms all share the single draft key
    // "words"; only WordsValues gets the shorter label, and a null hint means no count shows.
    val wordsField: @Composable (List<String>, (List<String>) -> Unit) -> Unit = { words, onWords ->
        WordsField(
            label = if (values is WordsValues) "Words" else "Trigger words",
            words = words,
            text = typed["words"].orEmpty(),
            onTyped = { onTyped("words", it) },
            onWords = onWords,
            placeholder = "type a word",
            hint = null,
        )
    }
    // Each values type gets its own sections; the two censor setups differ only in words versus
    // parts and in the textMode flag given to the effect picker.
    when (values) {
        is NudityValues -> {
            SectionLabel("Censor")
            PartsRows(vocab, values.parts, true) { onValues(values.copy(parts = it)) }
            // The picker edits a DoStep.ApplyEffect assembled from fx, scope and style, and its
            // result is split back into those three fields, so the values never store a step
            // object.
            ApplyEffectPicker(
                effectFiles,
                DoStep.ApplyEffect(values.fx, values.scope, values.style),
                textMode = false,
            ) { step ->
                onValues(values.copy(fx = step.effect, scope = step.scope, style = step.style))
            }
        }
        is WordsValues -> {
            SectionLabel("Censor")
            wordsField(values.words) { onValues(values.copy(words = it)) }
            ApplyEffectPicker(
                effectFiles,
                DoStep.ApplyEffect(values.fx, values.scope, values.style),
                textMode = true,
            ) { step ->
                onValues(values.copy(fx = step.effect, scope = step.scope, style = step.style))
            }
        }
        is SpiralValues -> {
            SectionLabel("When")
            // Works by ordinal: index is mode.ordinal and a pick maps back through
            // SpiralMode.entries, so the label list must stay in enum order.
            ModeSeg(
                labels = SpiralMode.entries.map { it.label },
                index = values.mode.ordinal,
                onPick = { onValues(values.copy(mode = SpiralMode.entries[it])) },
            )
            // Always needs no trigger control, Words shows the shared words field, and every other
            // mode falls through to the parts rows, drawn here without the inset first row.
            when (values.mode) {
                SpiralMode.Always -> {}
                SpiralMode.Words -> wordsField(values.words) { onValues(values.copy(words = it)) }
                else -> PartsRows(vocab, values.parts) { onValues(values.copy(parts = it)) }
            }
            SpiralSection(values, onValues, spiralBase)
        }
        is AffirmValues -> AffirmForm(values, onValues, vocab, typed, onTyped, wordsField)
    }
}

@Composable
fun AffirmForm(
    values: AffirmValues,
    onValues: (SetupValues) -> Unit,
    vocab: NsfwVocab,
    texts: Map<String, String>,
    onText: (String, String) -> Unit,
    wordsField: @Composable (List<String>, (List<String>) -> Unit) -> Unit,
) {
    SectionLabel("When")
    ModeSeg(
        labels = AffirmWhen.entries.map { it.label },
        index = values.whenKind.ordinal,
        onPick = { onValues(values.copy(whenKind = AffirmWhen.entries[it])) },
    )
    when (values.whenKind) {
        // RS_GAPS pairs a gap value with its label; selection is matched by value and a pick is
        // matched back by label, so a gap outside the presets selects no chip in this row.
        AffirmWhen.Timer -> FrostRow("Every", trailing = {
            PickChips(
                RS_GAPS.map { it.second },
                RS_GAPS.firstOrNull { it.first == values.gap }?.second.orEmpty(),
            ) { label ->
                RS_GAPS.firstOrNull { it.second == label }?.let { onValues(values.copy(gap = it.first)) }
            }
        })
        AffirmWhen.Nudity -> PartsRows(vocab, values.parts) { onValues(values.copy(parts = it)) }
        AffirmWhen.Words -> wordsField(values.words) { onValues(values.copy(words = it)) }
    }
    // For the triggered kinds the gap is a minimum spacing between firings, shown in its own row.
    if (values.whenKind != AffirmWhen.Timer) {
        // A gap outside the presets still shows as its own choice.
        val gaps = if (RS_GAPS.any { it.first == values.gap }) {
            RS_GAPS
        } else {
            // The extra pair is appended after the presets, so a non-preset gap appears as the
            // last chip; the gap is multiplied by 1000 before formatDurationCompact formats it.
            RS_GAPS + (values.gap to formatDurationCompact(values.gap * 1000L))
        }
        FrostRow("At most every", trailing = {
            PickChips(
                gaps.map { it.second },
                gaps.firstOrNull { it.first == values.gap }?.second.orEmpty(),
            ) { label ->
                gaps.firstOrNull { it.second == label }?.let { onValues(values.copy(gap = it.first)) }
            }
        })
    }
    SectionLabel("Affirmations")
    StackRow("Set", inset = true) {
        // The chip labels are the RS_SETS keys, and picking one stores that key string directly in
        // values.set.
        PickChips(RS_SETS.keys.toList(), values.set) { onValues(values.copy(set = it)) }
    }
    // Only the "custom" set is editable; its phrase draft lives under the "custom" key, separate
    // from the trigger words.
    if (values.set == "custom") {
        // A null custom list is treated as empty, so the hint then reads "0 of 20".
        val phrases = values.custom.orEmpty()
        WordsField(
            label = "Phrases",
            words = phrases,
            text = texts["custom"] ?: "",
            onTyped = { onText("custom", it) },
            onWords = { onValues(values.copy(custom = it)) },
            placeholder = "type an affirmation",
            hint = "${phrases.size} of 20",
            cap = 20,
        )
    } else {
        StackRow("Phrases") {
            // Preset phrases show as read-only chips whose clicks do nothing; a set name missing
            // from RS_SETS shows no chips.
            PlainChips(RS_SETS[values.set].orEmpty())
        }
    }
}

/// One colour knob plus its opacity slider; a null colour or opacity means the
/// spiral's own value from [base].
@Composable
fun ColourRows(
    index: Int,
    colour: HexColor?,
    opacity: Double?,
    base: HexColor,
    onChange: (HexColor?, Double?) -> Unit,
) {
    // Forcing the alpha byte to full gives the knob an opaque swatch of the base colour; a null
    // argb becomes 0, which shows as opaque black.
    val solid = HexColor.fromArgb((base.argb() ?: 0) or 0xff000000.toInt())
    // The base alpha byte as a percent: alpha 128 gives 128/255×100 = 50.2, shown as 50. A null
    // argb becomes -1, whose top byte is 255, so it reads 100.
    val basePct = (((base.argb() ?: -1) ushr 24) / 255.0 * 100).roundToInt()
    // Picking a colour equal to the solid base stores null, which clears the override so the
    // spiral's own colour applies again.
    ColourKnob(
        Knob.Colour("colour$index", "Colour $index", false),
        colour ?: solid,
        false,
        { picked -> onChange(picked.takeIf { it != solid }, opacity) },
        {},
    )
    // The slider shows the override, or basePct when there is none. A value that rounds to basePct
    // stores null: with basePct 50, dragging to 50.3 clears the override, while 62 stores 0.62.
    SliderRow(
        "opacity",
        if (opacity != null) (opacity * 100).toFloat() else basePct.toFloat(),
        0f..100f,
        { v -> onChange(colour, if (v.roundToInt() == basePct) null else v / 100.0) },
        format = { "${it.roundToInt()}%" },
    )
}

@Composable
fun ModeSeg(labels: List<String>, index: Int, onPick: (Int) -> Unit) {
    StackRow("Show", inset = true) {
        // labels[index] needs an index inside the list, and labels must be distinct, because
        // indexOf maps a picked label back to its first match.
        PickChips(labels, labels[index]) { onPick(labels.indexOf(it)) }
    }
}

@Composable
fun PartsRows(
    vocab: NsfwVocab,
    parts: Set<String>,
    withDividers: Boolean = false,
    onParts: (Set<String>) -> Unit,
) {
    // Rows come from the vocabulary; only the first row is inset, and only when withDividers is
    // set.
    vocab.partRows().forEachIndexed { index, row ->
        StackRow(row.label, inset = withDividers && index == 0) {
            ChipFlow {
                row.chips.forEach { (name, part) ->
                    FilterChip(
                        selected = part in parts,
                        onClick = { onParts(if (part in parts) parts - part else parts + part) },
                        label = { Text(name) },
                    )
                }
            }
        }
    }
}

@Composable
fun PickChips(options: List<String>, selected: String, onPick: (String) -> Unit) {
    ChipFlow {
        options.forEach { option ->
            FilterChip(
                selected = option == selected,
                onClick = { onPick(option) },
                label = { Text(option) },
            )
        }
    }
}

@Composable
fun PlainChips(items: List<String>) {
    ChipFlow(Modifier) {
        items.forEach { item ->
            AssistChip(onClick = {}, label = { Text(item) })
        }
    }
}

/// Fold the open drafts into the values, so a word still in its field counts at save.
fun withTyped(v: SetupValues, typed: Map<String, String>): SetupValues =
    when (v) {
        is NudityValues -> v
        is WordsValues -> v.copy(
            words = typed["words"]?.let { withWord(v.words, it, Int.MAX_VALUE) } ?: v.words,
        )
        is SpiralValues -> when (v.mode) {
            // Spiral drafts count only in Words mode; leftover text from another mode is ignored
            // at save.
            SpiralMode.Words -> v.copy(
                words = typed["words"]?.let { withWord(v.words, it, Int.MAX_VALUE) } ?: v.words,
            )
            else -> v
        }
        is AffirmValues -> {
            // Affirm trigger words are folded in only when the trigger is Words.
            val words = if (v.whenKind == AffirmWhen.Words) {
                typed["words"]?.let { withWord(v.words, it, Int.MAX_VALUE) } ?: v.words
            } else {
                v.words
            }
            // Custom phrases are folded in only for the custom set, with the same cap of 20 that
            // the field uses.
            val custom = if (v.set == "custom") {
                val current = v.custom.orEmpty()
                // withWord returns null for an empty, duplicate or over-cap draft, and the current
                // list is kept. For example, with 20 phrases already saved, a draft "x" leaves the
                // list unchanged.
                typed["custom"]?.let { withWord(current, it, max = 20) } ?: current
            } else {
                v.custom
            }
            v.copy(words = words, custom = custom)
        }
    }

/// The list with [text] added, or null when the word is empty, already there,
/// or the list is full.
fun withWord(words: List<String>, text: String, max: Int): List<String>? {
    // Trimming and cutting to 64 characters happen before the checks, so "  cat " is treated as
    // "cat" and is rejected if "cat" is already listed.
    val word = text.trim().take(64)
    // The duplicate check is an exact, case-sensitive list match, and the max check uses the list
    // size before adding.
    if (word.isEmpty() || word in words || words.size >= max) return null
    return words + word
}

fun times(v: Float): String {
    // Locale.US keeps the decimal point a dot on any device: 1.5f gives "1.50×".
    return String.format(Locale.US, "%.2f×", v)
}

/// Edit one setup of a rule, new or installed, and save it as that rule.
@Composable
fun SetupFormPage(
    values: SetupValues,
    rule: Rule?,
    newId: String,
    ctx: SetupContext,
    effectFiles: List<PickableEffect>,
    settings: SettingsRepository.Settings,
    levelLabel: String?,
    onSave: (Rule) -> Unit,
    onDelete: (() -> Unit)?,
    onBack: () -> Unit,
    onAdvanced: (Rule) -> Unit,
    onOpenSettings: (String) -> Unit,
) {
    // The view model is used here only to warm effects after a save.
    val model: RulesViewModel = viewModel()
    // draft and typed are keyed on values, so a new incoming values object resets both and drops
    // any edits; error and the sheet flags are not keyed and carry over.
    var draft by remember(values) { mutableStateOf(values) }
    var typed by remember(values) { mutableStateOf<Map<String, String>>(emptyMap()) }
    var error by remember { mutableStateOf<String?>(null) }
    var stuckRule by remember { mutableStateOf<Rule?>(null) }
    var confirmDiscard by remember { mutableStateOf(false) }
    var confirmDelete by remember { mutableStateOf(false) }
    val kind = draft.id
    // spiralBase is rebuilt when the effect files change, and falls back to a default HypnoSpiral
    // when the effect is absent or its spec is another type.
    val files = rememberEffectFiles()
    // The spiral form previews over the installed spiral's own defaults.
    val spiralBase = remember(files.value) {
        (files.value.effectNamed("hypno_spiral")?.toSpec() as? EffectSpec.HypnoSpiral)
            ?: EffectSpec.HypnoSpiral()
    }
    // Edits count when the draft no longer equals the incoming values or some typed text is
    // non-blank; whitespace-only text does not trigger the discard prompt.
    val hasDrafts = draft != values || typed.values.any { it.isNotBlank() }

    // The warm-up runs in viewModelScope, so it outlives this screen; onSave is called right away
    // without waiting for it.
    fun commit(built: Rule) {
        // Warm the effect the setup relies on before handing the rule over.
        val warm = when (kind) {
            SetupId.Spirals -> "hypno_spiral"
            SetupId.Affirmations -> "type_to_unlock"
            else -> null
        }
        if (warm != null) {
            model.viewModelScope.launch { model.warmEffect(warm) }
        }
        onSave(built)
    }

    fun save() {
        // Folding the typed texts in first lets a word still in its field satisfy the missing
        // check.
        val edited = withTyped(draft, typed)
        val problem = missing(edited)
        // missing returns a message or null; a message shows in the error Banner and the save
        // stops.
        if (problem != null) {
            error = problem
            return
        }
        // An installed rule keeps its id; a new one takes newId.
        val built = setupDraft(edited, ctx, rule, rule?.id ?: newId)
        // Affirmation rules first go through the stuck-screen sheet, and commit runs only if that
        // sheet confirms.
        if (kind == SetupId.Affirmations) stuckRule = built else commit(built)
    }

    // With unsaved edits, leaving asks first.
    val leave = { if (hasDrafts) confirmDiscard = true else onBack() }
    // System back, the bar's back arrow and the cancel button all share this leave lambda.
    BackHandler(onBack = leave)
    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top) {
        FrostSubBar(title = kind.title, onBack = leave, trailing = levelLabel)
        Column(
            Modifier.weight(1f).verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp).padding(top = 12.dp).navigationBarsPadding(),
        ) {
            // The banner is fed the trigger of a rule built from the current draft on every
            // recomposition, so it follows mode changes immediately.
            ModalityBanner(build(draft, ctx).trigger, settings, onOpenSettings)
            SetupForm(
                draft,
                {
                    // Any edit clears a shown error.
                    draft = it
                    error = null
                },
                ctx.vocab,
                effectFiles,
                spiralBase,
                typed,
            ) { key, text -> typed = typed + (key to text) }
            if (levelLabel != null) {
                // The trigger string is used only to word the "Fires at" row.
                val trigger = when (val v = draft) {
                    is NudityValues -> "nsfw"
                    is WordsValues -> "text"
                    is SpiralValues -> when (v.mode) {
                        SpiralMode.Always -> "level_entered"
                        SpiralMode.Words -> "text"
                        else -> "nsfw"
                    }
                    is AffirmValues -> when (v.whenKind) {
                        AffirmWhen.Timer -> "timer"
                        AffirmWhen.Words -> "text"
                        AffirmWhen.Nudity -> "nsfw"
                    }
                }
                FrostRow(
                    "Fires at",
                    value = if (trigger == "level_entered") levelLabel else "$levelLabel and above",
                )
            }
            error?.let { Banner(it, tone = Tone.Err) }
            EditorActions(
                onCancel = leave,
                // X deletes the rule being edited — a confirm follows.
                onDelete = onDelete?.let { { confirmDelete = true } },
                onSave = ::save,
            )
            // Offered only when the saved form would still open in the plain editor.
            val edited = withTyped(draft, typed)
            val plain = if (rule != null && canEditPlain(rule) && missing(edited) == null) {
                setupDraft(edited, ctx, rule, rule.id).takeIf { canEditPlain(it) }
            } else {
                null
            }
            if (plain != null) {
                Row(
                    Modifier.fillMaxWidth().padding(bottom = 24.dp),
                    horizontalArrangement = Arrangement.Center,
                ) {
                    FrostButton(
                        text = "Automation builder",
                        onClick = { onAdvanced(plain) },
                        variant = ButtonVariant.Ghost,
                        size = ButtonSize.Small,
                        icon = FrostIcons.sliders,
                    )
                }
            }
        }
    }
    // Confirming commits the held rule; dismissing clears it and leaves the form open with its
    // draft.
    stuckRule?.let { r ->
        StuckScreenSheet({ commit(r) }, { stuckRule = null })
    }
    if (confirmDiscard) {
        // Confirming calls onBack directly, so the draft is dropped.
        DiscardConfirmSheet(
            onConfirm = onBack,
            onDismiss = { confirmDiscard = false },
        )
    }
    // Also checks onDelete, because confirmDelete alone would not give the sheet an action.
    if (confirmDelete && onDelete != null) {
        DeleteConfirmSheet(
            title = "Delete rule",
            text = "This can't be undone.",
            onConfirm = onDelete,
            onDismiss = { confirmDelete = false },
        )
    }
}

/// A setup's face, rendered by the effect the setup uses.
@Composable
fun SetupThumb(arch: SetupId) {
    val modifier = Modifier.fillMaxSize()
    // Nudity and Words preview their censor effects by name, while Spirals and Affirmations use
    // stills with overrides.
    when (arch) {
        SetupId.Nudity -> EffectPreview("pixelate", modifier = modifier)
        SetupId.Words -> EffectPreview("redacted_bar", modifier = modifier)
        SetupId.Spirals -> SpiralStill(modifier)
        SetupId.Affirmations -> UnlockStill(modifier)
    }
}

@Composable
fun SpiralSection(
    values: SpiralValues,
    onValues: (SetupValues) -> Unit,
    base: EffectSpec.HypnoSpiral,
) {
    val mode = values.mode
    val look = values.look
    // The disclosure's open state is local to this section and is not part of the values.
    var advanced by remember { mutableStateOf(false) }

    // Wraps a new look into a copy of the values, so every look edit goes through onValues.
    fun set(next: SpiralLook) = onValues(values.copy(look = next))

    SectionLabel("Spiral")
    // A tap on the stage switches the origin to "point" at the tapped fractions; the stage only
    // listens while aberration is above zero.
    SpiralStage(values) { x, y -> set(look.copy(from = "point", pointX = x, pointY = y)) }
    StackRow("Shape", inset = true) {
        PickChips(listOf("Spiral", "Rings"), if (look.rings) "Rings" else "Spiral") {
            set(look.copy(rings = it == "Rings"))
        }
    }
    // Rings mode hides the arm count and the spin switch, and twist is left out of the
    // advanced-active check.
    val rings = look.rings
    if (!rings) {
        StackRow("Arms") {
            // Arm counts round-trip through strings: a picked label is parsed back with toInt.
            PickChips(RS_ARMS.map { it.toString() }, look.arms.toString()) {
                set(look.copy(arms = it.toInt()))
            }
        }
    }
    ColourRows(1, look.colour1?.let(::HexColor), look.colour1Opacity, base.colour1) { c, o ->
        set(look.copy(colour1 = c?.value, colour1Opacity = o))
    }
    ColourRows(2, look.colour2?.let(::HexColor), look.colour2Opacity, base.colour2) { c, o ->
        set(look.copy(colour2 = c?.value, colour2Opacity = o))
    }
    // Strength has a separate field for each side: pctAlways for Always and pctTriggered for the
    // rest, so changing mode shows the other stored value. Slider values are rounded into 1..100.
    SliderRow(
        "Strength",
        (if (mode == SpiralMode.Always) values.pctAlways else values.pctTriggered).toFloat(),
        1f..100f,
        { v ->
            onValues(
                if (mode == SpiralMode.Always) values.copy(pctAlways = v.roundToInt())
                else values.copy(pctTriggered = v.roundToInt()),
            )
        },
        format = { "${it.roundToInt()}%" },
    )
    // Without customSpeed the default is 0.15 for Always and 0.3 otherwise. The slider spans
    // 0..200 for 0..2.0, so 0.3 shows as 30, "0.30×", and any move writes customSpeed.
    val speed = values.customSpeed ?: if (mode == SpiralMode.Always) 0.15 else 0.3
    SliderRow(
        "Speed",
        (speed * 100).toFloat(),
        0f..200f,
        { onValues(values.copy(customSpeed = it / 100.0)) },
        format = { times(it / 100f) },
    )
    if (!rings) {
        FrostRow("Spin", trailing = {
            Switch(checked = look.orbit < 0, onCheckedChange = { set(look.copy(orbit = -look.orbit)) })
        })
    }
    SliderRow(
        "Aberration",
        (look.aberration * 100).toFloat(),
        0f..100f,
        { set(look.copy(aberration = it / 100.0)) },
        format = { "${it.roundToInt()}%" },
    )
    AdvancedDisclosure(
        advanced,
        { advanced = !advanced },
        active = look.from != "centre" || look.inward || !rings && look.twist != 0.5 ||
            look.thickness != null || look.pulse != 0.0 || look.blurInner != 0.15 || look.blurOuter != 0.15,
    ) {
        SliderRow(
            "Pulse",
            (look.pulse * 100).toFloat(),
            0f..100f,
            { set(look.copy(pulse = it / 100.0)) },
            format = { "${it.roundToInt()}%" },
        )
        // One Blur slider shows blurOuter and writes the same value to both the inner and outer
        // blur.
        SliderRow(
            "Blur",
            (look.blurOuter * 100).toFloat(),
            0f..100f,
            { set(look.copy(blurInner = it / 100.0, blurOuter = it / 100.0)) },
            format = { "${it.roundToInt()}%" },
        )
    }
}

/// The live spiral preview. With aberration on, a tap picks the point it
/// comes from, and that point is marked where it sits at the still frame.
@Composable
fun SpiralStage(values: SpiralValues, onPoint: (Double, Double) -> Unit) {
    val look = values.look
    val aberrated = look.aberration > 0.0
    // The tap detector restarts only when aberrated changes, so reading onPoint through updated
    // state makes it call the latest callback.
    val currentOnPoint by rememberUpdatedState(onPoint)
    // Matches the 16:9 stage, so rotation happens in square space and is then mapped back.
    val aspect = 16.0 / 9.0
    val dot = if (aberrated && look.from == "point") {
        // Rotate the point about the centre by the still frame's orbit angle,
        // in square (aspect-corrected) space.
        val angle = previewStillSec(EffectSpec.HypnoSpiral()) * look.orbit
        val dx = (look.pointX - 0.5) * aspect
        val dy = look.pointY - 0.5
        val c = cos(angle)
        val s = sin(angle)
        // Worked example: (0.5, 0.5) has dx = dy = 0 and stays put. For (0.75, 0.5) at a quarter
        // turn, dx ≈ 0.444, c = 0 and s = 1, which gives x = 0.5 and y ≈ 0.944.
        Pair((dx * c - dy * s) / aspect + 0.5, dy * c + (dx * s + 0.5))
    } else {
        null
    }
    Box(
        Modifier.fillMaxWidth().aspectRatio(16f / 9f).clip(FrostRadius.Rm).background(DropColors.Stage)
            .pointerInput(aberrated) {
                if (aberrated) {
                    detectTapGestures { offset ->
                        currentOnPoint(offset.x / size.width.toDouble(), offset.y / size.height.toDouble())
                    }
                }
            }
            .drawWithContent {
                // The dot is drawn after the content so it sits on top, converting its fractions
                // back to pixels with the current size.
                drawContent()
                dot?.let { (x, y) ->
                    drawCircle(
                        Color.White,
                        radius = 6.dp.toPx(),
                        center = Offset(x.toFloat() * size.width, y.toFloat() * size.height),
                    )
                }
            },
    ) {
        // The live preview renders the style derived from the current values.
        EffectPreview("hypno_spiral", values.style(), Modifier.fillMaxSize())
    }
}

@Composable
fun SpiralStill(modifier: Modifier) {
    // A touch translucent, so the photo it covers still reads.
    EffectPreview(
        effect = "hypno_spiral",
        override = JsonObject(mapOf("opacity" to JsonPrimitive(0.35))),
        modifier = modifier,
    )
}

@Composable
fun Thumb(content: @Composable BoxScope.() -> Unit) {
    // All setup faces share this 72 by 54 dp box, and the content fills it.
    Box(Modifier.size(72.dp, 54.dp)) {
        content()
    }
}

@Composable
fun UnlockStill(modifier: Modifier) {
    // The override supplies one sample phrase so the still has text to show.
    EffectPreview(
        effect = "type_to_unlock",
        override = JsonObject(mapOf("phrases" to JsonArray(listOf(JsonPrimitive("I will behave"))))),
        modifier = modifier,
    )
}

/// A list of words as removable chips, with a field to type the next one.
@Composable
fun WordsField(
    label: String?,
    words: List<String>,
    text: String?,
    onTyped: (String) -> Unit,
    onWords: (List<String>) -> Unit,
    placeholder: String?,
    hint: String?,
    cap: Int = Int.MAX_VALUE,
    inset: Boolean = false,
) {
    // A null label becomes an empty one, and the hint sits in the row's trailing slot.
    StackRow(label.orEmpty(), trailing = hint, inset = inset) {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            if (words.isNotEmpty()) {
                ChipFlow {
                    // Tapping a chip removes that word by value.
                    words.forEach { word ->
                        InputChip(selected = false, onClick = { onWords(words - word) }, label = { Text(word) })
                    }
                }
            }
            // At the cap the text field disappears, so a list of 20 phrases can only shrink.
            if (words.size < cap) {
                OutlinedTextField(
                    value = text.orEmpty(),
                    onValueChange = onTyped,
                    placeholder = { Text(placeholder.orEmpty()) },
                    singleLine = true,
                    keyboardActions = KeyboardActions(onDone = {
                        withWord(words, text.orEmpty(), cap)?.let {
                            // Accepted words update the list and then clear the draft; a rejected
                            // draft (empty, duplicate or over the cap) stays in the field.
                            onWords(it)
                            onTyped("")
                        }
                    }),
                )
            }
        }
    }
}

/// The vocabulary of the chosen NSFW model and the names of the installed,
/// enabled censor effects.
@Composable
fun rememberSetupContext(nsfwModelPref: String, effects: List<PickableEffect>): SetupContext {
    val model = NsfwModel.fromPref(nsfwModelPref)
    // The vocabulary is rebuilt only when the model chosen from the preference changes, and it
    // uses the model's own label for each class.
    val vocab = remember(model) { NsfwVocab(model.classes) { model.label(it) } }
    // Remembered on the vocabulary and the effect list; the effect names are only those installed,
    // enabled and marked as censors, copied into a new ArrayList.
    return remember(vocab, effects) {
        SetupContext(
            vocab,
            ArrayList(effects.filter { it.installed && it.enabled && it.censor }.map { it.name }),
        )
    }
}
