package com.ixlaren.drop.ui.rules.setups

import java.util.HashMap

class NsfwVocab(private val modelClasses: List<String>, private val map: (String) -> List<String>) {
    /**
     * Empty results are cached too, so map runs at most once per class.
     */
    private val cache = HashMap<String, List<String>>()

    /** The chips of [part] that resolve to at least one class. */
    fun avail(part: List<Pair<String, String>>) = part.filter { here(it.second).isNotEmpty() }

    /** The classes [cls] resolves to: itself if the model has it, else the mapped ones (cached). */
    fun here(cls: String) = cache.getOrPut(cls) { if (cls in modelClasses) listOf(cls) else map(cls) }

    /** Default nudity selection = every available nudity class. */
    fun defaultParts(): Set<String> = avail(RS_NUDE).map { it.second }.toSet()

    /** Category rows of available chips, with a row appended for the model classes no category covers.
     *  Chips are label → class. */
    fun partRows(): List<PartRow> {
        val rows = listOf(
            PartRow("Nudity", avail(RS_NUDE)), PartRow("Lewd", avail(RS_LEWD)), PartRow("Face", avail(RS_FACE)),
        ).filter { it.chips.isNotEmpty() }.toMutableList()
        // Classes reached through any shown chip count as covered; the rest form the residual row.
        val grouped = rows.flatMap { it.chips.map { c -> c.second } }.flatMap { here(it) }.toSet()
        val residual = modelClasses.filter { it !in grouped }
        if (residual.isNotEmpty()) {
            // With no category chips, the residual row is the only row, so it is named "Classes".
            val head = if (rows.isEmpty()) "Classes" else "Other"
            rows.add(PartRow(head, residual.map { it.lowercase().replace('_', ' ') to it }))
        }
        return rows
    }

    /** Classes → the chip classes that cover them (null if any class is uncovered or none are given). */
    fun readParts(classes: List<String>): Set<String>? {
        val chips = partRows().flatMap { it.chips }
        // Each class takes the first chip in row order sharing a resolved class; one uncovered
        // class returns null.
        val labels = classes.map { here(it) }.map { written ->
            chips.firstOrNull { chip -> here(chip.second).any { it in written } }?.second ?: return null
        }.toSet()
        return labels.ifEmpty { null }
    }
}
