package com.ixlaren.drop.ui.rules

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixlaren.drop.core.data.SettingsRepository.Settings
import com.ixlaren.drop.core.model.DoStep
import com.ixlaren.drop.core.model.Profile
import com.ixlaren.drop.core.model.Rule
import com.ixlaren.drop.core.model.StartMode
import com.ixlaren.drop.ui.components.CenterSheet
import com.ixlaren.drop.ui.theme.DropColors
import com.ixlaren.drop.ui.theme.FrostSans
import kotlinx.coroutines.launch

/**
 * The rules list, the level table, and the level / delete-rule sheets.
 */
@Composable
fun RulesTab(
    model: RulesViewModel,
    actions: DropActions,
    profile: Profile,
    activeLevel: Int,
    settings: Settings,
    modifier: Modifier = Modifier,
    onOpenRule: (Rule) -> Unit,
) {
    val context = LocalContext.current
    val sessionOn by model.sessionOn.collectAsState()
    val nsfwMissing by model.nsfwModelMissing.collectAsState()
    val names = rememberEffectNames()
    var levelHelpOpen by rememberSaveable { mutableStateOf(false) }
    // The level whose editor sheet is open — null when closed.
    var sheetTarget by remember { mutableStateOf<LevelSheetTarget?>(null) }
    // Holds the rule along with its id so the confirm sheet can show the rule's name or readback
    // without another lookup in the profile. It is null while no delete sheet is open.
    var deleteRuleId by remember { mutableStateOf<Pair<String, Rule>?>(null) }

    LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(
            start = 16.dp,
            end = 16.dp,
            bottom = 24.dp,
        ),
    ) {
        item("session") {
            SessionSwitch(sessionOn) { model.setSession(it) }
        }
        // This card exists only while the model reports the detection model as missing.
        if (nsfwMissing) {
            item("nsfwMissing") {
                FrostCard(
                    modifier = Modifier.padding(top = 10.dp),
                    cornerRadius = 12.dp,
                ) {
                    Text(
                        "NSFW detection is off: the skin model is missing from this build. " +
                            "Downloaded or sideloaded builds include it. Toys " +
                            "won't run on nudity-intensity or position alone until it's here.",
                        style = FrostSans.styles.note.copy(lineHeight = 16.sp),
                    )
                }
            }
        }

        // Rows are keyed by stable ids so a changed profile doesn't remap
        // later rows onto the wrong rule or level.
        //
        // ── Rules ─────────────────────────────────────────────────
        item("rules") {
            FrostSectionLabel(
                "the rules",
                Modifier.padding(start = 4.dp, top = 10.dp, bottom = 8.dp),
            )

            // The empty prompt sits inside the header item, so it shares the "rules" key and does
            // not need a key of its own.
            if (profile.rules.isEmpty()) {
                Box(
                    Modifier.fillMaxWidth().padding(vertical = 40.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        "No rules yet. Tap + to add your first.",
                        style = FrostSans.styles.note,
                        color = DropColors.Mut,
                        textAlign = TextAlign.Center,
                    )
                }
            }
        }

        // Tap to edit, long-press to delete.
        itemsIndexed(
            profile.rules.withIndex().toList(),
            key = { _, (_, rule) -> rule.id },
        ) { ruleIndex, (globalIndex, rule) ->
            val r = remember(rule, profile.zones.keys, settings, names) {
                // Keyed on everything readback reads, so the text is rebuilt when the rule, the
                // zone names, the settings or the effect names change, and is reused otherwise.
                readback(rule, profile.zones.keys, settings, names = names)
            }
            Box(Modifier.padding(bottom = 10.dp)) {
                FrostCard(
                    onClick = { onOpenRule(rule) },
                    onLongClick = { deleteRuleId = rule.id to rule },
                    cornerRadius = 12.dp,
                ) {
                    ReadbackClause(r, Modifier)
                    // The top rule has nothing above it, so it gets no move-up control.
                    if (ruleIndex > 0) {
                        Box(
                            Modifier
                                .align(Alignment.End)
                                .size(34.dp)
                                .semantics {
                                    contentDescription =
                                        "Move rule up, keep its turn"
                                }
                                .clip(CircleShape)
                                .clickable {
                                    // Only reached when ruleIndex > 0, so the target index is
                                    // never below zero. The rule swaps places with the one
                                    // directly above it. For example, a tap on the third rule
                                    // calls move(2, 1).
                                    model.move(globalIndex, globalIndex - 1)
                                },
                            contentAlignment = Alignment.Center,
                        ) {
                            Text(
                                "↑",
                                style = FrostSans.styles.bodyStrong.copy(
                                    fontSize = 14.sp,
                                    letterSpacing = 0.sp,
                                ),
                            )
                        }
                    }
                }
            }
        }

        // ── Levels ────────────────────────────────────────────────
        item("levels") {
            FrostSectionLabel(
                "the levels",
                Modifier.padding(start = 4.dp, top = 6.dp, bottom = 8.dp),
            )
            FrostCard(
                cornerRadius = 12.dp,
                headerActions = {
                    if (profile.rules.isNotEmpty()) {
                        // The button is shown only once rules exist. The empty list shows its own
                        // "Tap +" prompt instead.
                        FormatTextButton("Create Rule", model::addRule)
                    }
                },
            ) {
                LevelTableHeader()
                // There is one row per level, in profile order. Opening a row stores that level as
                // the sheet target.
                profile.levels.forEach { level ->
                    LevelRow(
                        model = model,
                        profile = profile,
                        level = level,
                        onOpenSheet = {
                            sheetTarget = LevelSheetTarget(level)
                        },
                    )
                }
            }
        }
        item("levelInfo") {
            Text(
                "Chart a scene by using the Story Builder on the Scene tab.",
                style = FrostSans.styles.note,
                color = DropColors.Mut,
            )
        }
    }

    // The sheet stays composed while sheetTarget is non-null, and dismissing it clears the target.
    sheetTarget?.let { target ->
        LevelSheet(
            level = target.level,
            // The number badge only matters when there is more than one level.
            showNumber = profile.levels.size > 1,
            onSave = { num, name, patch -> model.saveLevel(target, num, name, patch) },
            onDelete = {
                val n = target.level
                actions.scope.launch {
                    // The level is captured before launch, so the snackbar names the level that
                    // was deleted. The snackbar is raised in the same coroutine, after deleteLevel
                    // returns.
                    model.deleteLevel(n)
                    // Undo starts its own coroutine on the same scope, because the snackbar
                    // callback runs after this coroutine has moved on.
                    actions.snack(
                        "Level $n gone. Its unassigned steps are in Steps.",
                        "Undo",
                    ) { actions.scope.launch { model.undoDeleteLevel() } }
                }
            },
            onDismiss = {
                sheetTarget = null
            },
        )
    }

    // A rule without a name is titled by its readback tokens joined with spaces.
    deleteRuleId?.let { (id, rule) ->
        CenterSheet(
            title = "Delete rule",
            body =
            "“${
                rule.name
                    ?: readback(rule, profile.zones.keys, settings).tokens.joinToString(" ") { it.text }
            }” goes for good.",
            actionLabel = "Delete",
            destructive = true,
            onAction = {
                model.deleteRule(id, rule)
            },
            onDismiss = {
                deleteRuleId = null
            },
        )
    }
}

/**
 * The step sequence as one readback clause; steps after the first are
 * joined by → (starts after the previous step) or ∥ (runs alongside it).
 */
@Composable
fun SequenceChain(
    steps: List<DoStep>,
) {
    // An empty chain shows a plain prompt in place of a clause and returns early.
    if (steps.isEmpty()) {
        val names = EffectNames()
        Text(
            if (steps.isEmpty()) {
                "empty, add a step"
            } else {
                steps.mapIndexed { i, step ->
                    val tok = readStep(step, names = names)
                    val text = listOf(tok.chip.label, tok.tail)
                        .filter { it.isNotEmpty() }
                        .joinToString(" ")
                    if (i != 0) {
                        (if (step.start == StartMode.AfterPrevious) " → " else " ∥ ") + text
                    } else {
                        text
                    }
                }.joinToString("")
            },
            style = FrostSans.styles.note,
            color = DropColors.Mut,
        )
        return
    }
    // One clause for the whole chain: a word token between steps, a pill per
    // step, and the step's tail split into words.
    val names = rememberEffectNames()
    ReadbackClause(
        readback = RuleReadback(
            buildList {
                steps.forEachIndexed { i, step ->
                    val tok = readStep(step, names = names)
                    // Every step after the first gets a separator in front of it. AfterPrevious
                    // gives →, and any other start mode gives ∥. For steps A, B (after previous)
                    // and C, the tokens are A, →, B, ∥, C, with each step's tail words following
                    // its pill.
                    if (i > 0) {
                        add(
                            ReadToken.Word(
                                if (tok.start == StartMode.AfterPrevious) "→" else "∥",
                            ),
                        )
                    }
                    add(ReadToken.Pill(tok.chip))
                    // Splitting on single spaces and dropping empty pieces means doubled, leading
                    // or trailing spaces never produce empty word tokens. For example, "for  5s"
                    // gives "for" and "5s".
                    tok.tail.split(' ').filter { it.isNotEmpty() }.forEach {
                        add(ReadToken.Word(it))
                    }
                }
            },
            null,
        ),
        modifier = null,
    )
}
