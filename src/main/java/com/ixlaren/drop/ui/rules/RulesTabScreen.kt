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
import com.ixlaren.drop.ui.components.SectionLabel
import com.ixlaren.drop.ui.DropAppActions
import androidx.compose.foundation.layout.Column
import com.ixlaren.drop.ui.theme.DropColors
import com.ixlaren.drop.ui.theme.FrostSans
import kotlinx.coroutines.launch

/**
 * The rules list, the level table, and the level / delete-rule sheets.
 */
@Composable
fun RulesTab(
    model: RulesViewModel,
    actions: DropAppActions,
    profile: Profile,
    activeLevel: Int,
    settings: Settings,
    modifier: Modifier = Modifier,
    onOpenRule: (Rule) -> Unit = {},
) {
    val context = LocalContext.current
    val sessionOn = model.sessionOn.collectAsState()
    val nsfwMissing = model.nsfwModelMissing.collectAsState()
    val names = rememberEffectNames()
    // The level whose editor sheet is open — null when closed.
    val sheetTarget = remember { mutableStateOf<Any?>(null) }
    // Holds the rule along with its level id so the confirm sheet can show the rule's name or
    // readback without another lookup in the profile. It is null while no delete sheet is open.
    val deleteRuleId = remember { mutableStateOf<Any?>(null) }
    val collapsed = rememberSaveable { mutableStateOf(listOf<String>()) }

    LazyColumn(
        modifier.fillMaxSize(),
        contentPadding = PaddingValues(
            start = 16.dp,
            end = 16.dp,
            bottom = 24.dp,
        ),
        content = RulesTabLambda15({ scope -> with(scope) {
        // The fit notice of an installed profile; the creator banners stand above the tabs (RulesBanners).
        item("banners") { NsfwFitBanner(Modifier.padding(top = 14.dp), onToast = actions::message) }
        // This card exists only while the model reports the detection model as missing.
        if (nsfwMissing.value) {
            item("nsfwMissing") {
                Column(Modifier.padding(top = 10.dp)) {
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
            SectionLabel(
                "the rules",
                Modifier.padding(start = 4.dp, top = 10.dp, bottom = 8.dp),
            )

            // The empty prompt sits inside the header item, so it shares the "rules" key and does
            // not need a key of its own.
            if (profile.levels.all { it.rules.isEmpty() }) {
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
        } }, profile, collapsed, activeLevel, sheetTarget, settings, names, actions, model, nsfwMissing, context, sessionOn, deleteRuleId),
    )

    // The sheet stays composed while sheetTarget is non-null, and dismissing it clears the target.
    (sheetTarget.value as LevelSheetTarget?)?.let { target ->
        LevelSheet(
            level = target.level,
            // Only a level not saved yet counts as free: it has nothing to delete.
            freeLevel = target.level == null,
            onSave = { name, escalation, decay ->
                // With no level on the target, a new level is added; otherwise the same values are
                // applied under its id.
                target.level?.let { model.updateLevel(it.id, name, escalation, decay) }
                    ?: model.addLevel(name, escalation, decay)
                sheetTarget.value = null
            },
            onDelete = {
                val n = target.level ?: return@LevelSheet
                // The session is stepped down a level when it runs on this one; a refusal shows as
                // a message.
                model.deleteLevel(n.id, { actions.vm.setLevel(activeLevel - 1) }, { actions.message(it) })
            },
            onDismiss = {
                sheetTarget.value = null
            },
        )
    }

    // A rule without a name is titled by its readback tokens joined with spaces.
    @Suppress("UNCHECKED_CAST")
    (deleteRuleId.value as Pair<String, Rule>?)?.let { (id, rule) ->
        CenterSheet(
            title = "Delete rule",
            body =
            "“${
                rule.name
                    ?: rule.readback(profile.zones.keys, settings).spoken()
            }” goes for good.",
            confirmLabel = "Delete",
            danger = true,
            onConfirm = {
                model.deleteRule(id, rule.id)
                deleteRuleId.value = null
            },
            onDismiss = {
                deleteRuleId.value = null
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
                    val tok = step.readStep(names = names)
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
                    val tok = step.readStep(names = names)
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
        modifier = Modifier,
    )
}
