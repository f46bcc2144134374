package com.ixlaren.drop.data

import com.ixlaren.drop.core.model.DoStep
import com.ixlaren.drop.core.model.ProfileBundle

private val textEffects = setOf(
	"text_decoration", "text_replacement", "font_replace",
	"flash_replace", "text_dynamics", "physics",
	"mushroom", "turn_to_glitter", "chromatic_aberration", "vhs", "scramble",
	"hypno_rings", "countdown", "type_to_unlock", "write_lines", "screen_shutdown", "tunnel_vision",
	"double_vision", "word_rain", "heartbeat", "glitch_label", "blur_label", "static_label", "matrix",
	"neon_grid", "stripy", "error_windows", "error_macos", "error_gnome", "caution_tape",
)

/**
 * Only the merged bundle is saved as the active one; the rest of the result is ignored.
 */
suspend fun ProfileRepositoryImpl.applyMerge(result: ProfileMerge.Result) =
	saveActiveBundle(result.bundle)

fun ProfileBundle.effectsUsed(): List<String> {
	val p = profile
	val allSteps = p.levels.flatMap { it.rules.flatMap { r -> r.steps } } +
		p.manualEffects.flatMap { it.steps } +
		p.effectSets.values.flatten()
	// Distinct keeps first-seen order, so effects from levels come before manual effects and
	// effect sets, and an effect used twice appears once.
	return allSteps.filterIsInstance<DoStep.ApplyEffect>()
		.map { it.effect }.distinct()
}
