package com.ixlaren.drop.ui.settings

/**
 * Turns a markdown license document into render-ready blocks. Markdown
 * punctuation is dropped and the old "DROP" name becomes "Sub Control".
 * Only the markdown subset in use is handled: headings, paragraphs and
 * `- ` / `* ` lists. Fenced blocks are split into chunks; source-code chunks
 * become verbatim [LicenseBlock.Pre]s and license text is reflowed into
 * paragraphs.
 */

private val FENCE = Regex("""^\s*(`{3,})""")
private val HEADING = Regex("""^(#{1,6})\s+(.*)$""")

// Markdown punctuation stripped from prose.
private val LINK = Regex("""\[([^\]]+)]\([^)]*\)""")     // [text](url) -> text
private val AUTOLINK = Regex("""<(https?://[^>]+)>""")   // <https://...> -> bare
private val BOLD = Regex("""\*\*([^*]+)\*\*""")
// Single-star italics only. The content must hug the stars (no leading
// whitespace) and no word character or asterisk may touch them, so a lone
// asterisk in prose -- `a*b`, `n*(n-1)/2`, `* * *` -- is never misread as
// emphasis.
private val EMPHASIS = Regex("""(?<![\w*])\*([^*\s][^*]*)\*(?![\w*])""")
// "DROP." followed by a lowercase word, and standalone "DROP", both
// become "Sub Control".
private val OLD_WORDMARK = Regex("""\bDROP\.(?= [a-z])""")
/**
 * This runs after OLD_WORDMARK. Otherwise "DROP. is" would keep its period and become "Sub
 * Control. is" instead of "Sub Control is".
 */
private val OLD_NAME = Regex("""\bDROP\b""")

/**
 * dash replaces " — ". Prose uses ", " and headings use " · ", so "A — B" becomes "A, B" or "A ·
 * B".
 */
fun prose(text: String, dash: String): String = text
    .replace(LINK, "$1")
    .replace(AUTOLINK, "$1")
    .replace("`", "")
    .replace(BOLD, "$1")
    .replace(EMPHASIS, "$1")
    // Drop the "(see LICENSE)" pointer.
    .replace(" (see LICENSE)", "")
    .replace(OLD_WORDMARK, "Sub Control")
    .replace(OLD_NAME, "Sub Control")
    .replace(" — ", dash)
    .trim()

// C preprocessor directives mark a chunk as source code.
private val PREPROCESSOR = Regex("""^\s*#\s*(if|ifdef|ifndef|define|endif|else|elif|include|pragma|undef)\b""")
// Starts with a list marker: -, *, •, +, numbered ("1.", nested "2.1" /
// "2.1.1"), parenthesised or bracketed short tokens ("(ii)", "(m)", "[a]",
// "[2]"), a single letter ("a)", "A.") or a lowercase roman numeral
// ("i." / "ii)").
private val LIST_MARKER =
    Regex("""^(\*|-|•|\+|\d+(\.\d+)*[.)]|\(\w{1,4}\)|\[\w{1,4}]|[a-zA-Z][.)]|[ivx]{1,5}[.)])\s""")
// A copyright notice line.
private val COPYRIGHT_LINE = Regex("""^(Copyright\s+(\([cC]\)|©|\d)|\([cC]\)\s|©)""")

fun parseLicenses(md: List<String>): ArrayList<LicenseBlock> {
    val paras = ArrayList<LicenseBlock>()
    val prose = ArrayList<String>()
    var skipUntilHeadingAtLevel: Int? = null
    var i = 0
    fun flushPara() {
        if (prose.isNotEmpty()) {
            val p = prose(prose.joinToString(" "), ", ")
            prose.clear()
            // Maintainer-workflow paragraphs are not license text.
            if (MAINTAINER_MARKERS.any { p.contains(it, ignoreCase = true) }) {
                // This returns from flushPara only. prose was already cleared, so the paragraph is
                // discarded.
                return
            }
            paras.add(LicenseBlock.Para(p))
        }
    }
    while (i < md.size) {
        val line = md[i]
        val fence = FENCE.find(line)?.groupValues?.get(1)
        if (fence != null) {
            flushPara()
            val codeAll = ArrayList<String>()
            i++
            while (i < md.size && md[i].trim() != fence) {
                codeAll.add(md[i]); i++
            }
            i++  // closing fence
            if (skipUntilHeadingAtLevel != null) continue
            // Split the block's lines into blank-line-separated chunks.
            val chunks = mutableListOf(mutableListOf<String>())
            var inAttribComment = false
            for (line in codeAll) {
                val stripped = line.trim()
                // Skip nested fence lines and badge lines.
                if (stripped.startsWith("```") || stripped.startsWith("[![")) continue
                // A bare "/*" ... "*/" pair wraps a block comment; the
                // delimiter lines themselves are dropped.
                if (stripped == "/*") { inAttribComment = true; continue }
                if (inAttribComment && stripped == "*/") { inAttribComment = false; continue }
                // Strip the leading " * " of comment lines, then reduce
                // markdown links to their text ([text](url) -> text).
                val text = (if (inAttribComment) line.replace(COMMENT_PREFIX, "") else line)
                    .replace(LINK, "$1")
                // A comment line holding only "*" is blank once its prefix is stripped, so it also
                // breaks the chunk.
                if (text.isBlank()) {
                    // Collapse runs of blanks (and leading ones) into one
                    // chunk break.
                    if (chunks.last().isNotEmpty()) chunks.add(mutableListOf())
                } else {
                    chunks.last().add(text)
                }
            }
            for (raw in chunks) {
                // A chunk is empty when the block has no text lines or ends in blank lines.
                if (raw.isEmpty()) continue
                // Source excerpts (a preprocessor line, or at least two
                // lines ending in "{", "}" or "\") render as verbatim Pre
                // blocks.
                val blocks = if (raw.any { PREPROCESSOR.containsMatchIn(it) }
                    || raw.count { it.trimEnd().let { l ->
                        l.endsWith("{") || l.endsWith("}") || l.endsWith("\\")
                    } } >= 2) raw else null
                if (blocks != null) {
                    // Leading indentation is kept and only trailing whitespace is trimmed.
                    paras.add(LicenseBlock.Pre(blocks.joinToString("\n") { it.trimEnd() }))
                    continue
                }
                // Reflow: hard-wrapped lines join with single spaces into one
                // Para each, so the renderer's own wrapping fills the width.
                val para = StringBuilder()
                for (line in raw) {
                    // A "#" heading marker is dropped; headings and lines
                    // indented 16+ columns and at most 60 chars long stand
                    // alone as captions.
                    val stripped = line.trim()
                    val text = README_HEADING.replace(stripped, "")
                    val isCaption = README_HEADING.containsMatchIn(stripped)
                        || (line.indent() >= 16 && text.length <= 60)
                    if (isCaption || LIST_MARKER.containsMatchIn(text)
                            || COPYRIGHT_LINE.containsMatchIn(text)) {
                        // Captions, list items and copyright notices start
                        // a new paragraph.
                        para.emitPara(paras)
                    }
                    if (para.isNotEmpty()) para.append(' ')
                    para.append(text)
                    // A caption is emitted at once, so the next line starts fresh.
                    if (isCaption) para.emitPara(paras)
                }
                para.emitPara(paras)
            }
            continue
        }
        val h = HEADING.matchEntire(line)
        if (h != null) {
            flushPara()
            i++
            val level = h.groupValues[1].length
            val text = h.groupValues[2].trim()
            // A heading at the same or a shallower level ends the skip before it is itself
            // handled, so it can be shown, dropped or start a new skip.
            if (skipUntilHeadingAtLevel != null && level <= skipUntilHeadingAtLevel) skipUntilHeadingAtLevel = null
            if (skipUntilHeadingAtLevel == null) {
                // Level-1 titles are dropped.
                if (level == 1) continue
                // A desktop-only section is skipped until the next heading
                // at the same or a higher level.
                if (level >= 2 && DESKTOP_ONLY.containsMatchIn(text)) {
                    skipUntilHeadingAtLevel = level
                    continue
                }
                // Headings lose bookkeeping parentheticals and the
                // " — all artifacts" suffix.
                val display = BOOKKEEPING.replace(text, "")
                    .replace(ALL_ARTIFACTS, "")
                    .replace("Beyond the Cargo graph", "Other components")
                    .trim()
                paras.add(LicenseBlock.Heading(level, prose(display, " · ")))
            }
            continue
        }
        // The fence and heading branches advance i themselves.
        i++
        if (skipUntilHeadingAtLevel != null) continue
        // Hard-wrapped paragraph lines accumulate and join into one
        // paragraph; a blank line, "---" or a list item ends it.
        val t = line.trim()
        when {
            t.isEmpty() || t == "---" -> flushPara()
            t.startsWith("- ") || t.startsWith("* ") -> { flushPara(); paras.add(LicenseBlock.Item(prose(t.drop(2), ", "))) }
            // This needs a two-space indent, no pending prose and a bullet as the last block.
            // Otherwise the line joins ordinary prose.
            line.startsWith("  ") && prose.isEmpty()
                    && paras.lastOrNull() is LicenseBlock.Item -> {
                // Indented continuation of the previous bullet.
                val last = paras.removeAt(paras.lastIndex) as LicenseBlock.Item
                paras.add(LicenseBlock.Item(
                    "${last.text} ${prose(t, ", ")}"))
            }
            else -> prose.add(t)
        }
    }
    flushPara()
    return paras
}

// Phrases marking maintainer-workflow paragraphs, which are not licensing text.
private val MAINTAINER_MARKERS = listOf(
    "cargo about", "regenerate", "maintained by hand", "hand-maintained",
)

/** Leading whitespace width, counting a tab as 8 columns. */
private fun String.indent(): Int {
    var width = 0
    var n = 0
    while (n < length && (this[n] == ' ' || this[n] == '\t')) {
        // Example: "\t  x" gives 8 + 1 + 1 = 10.
        width += if (this[n] == '\t') 8 else 1
        n++
    }
    return width
}

/** Leading markdown heading marker ("# ") on a line inside a fenced block. */
private val README_HEADING = Regex("""^#{1,6}\s+""")

/** A heading naming Windows, Linux or macOS and ending in "only" marks a
 *  desktop-only section, which is skipped whole. */
private val DESKTOP_ONLY = Regex("""\b(Windows|Linux|macOS)\b[^—]*\bonly\s*$""")

/** Bookkeeping parentheticals removed from headings. */
private val BOOKKEEPING = Regex("""\s*\((generated|hand-maintained)\)""")

/** Trailing " — all artifacts" removed from headings. */
private val ALL_ARTIFACTS = Regex("""\s+—\s+all artifacts\s*$""")

/** Leading " * " of a block-comment line (but not a closing "*&#47;"). */
private val COMMENT_PREFIX = Regex("""^\s*\*(?!/) ?""")

/** End an open reflow paragraph, emitting it as a Para block. */
private fun StringBuilder.emitPara(paras: MutableList<LicenseBlock>) {
    // A call with nothing buffered is a no-op, so empty Paras are never added.
    if (isNotEmpty()) {
        paras.add(LicenseBlock.Para(toString()))
        clear()
    }
}

fun ArrayList<LicenseBlock>.withAndroidPart(androidDoc: ArrayList<LicenseBlock>): List<LicenseBlock> {
    // Insert the Android blocks right after the level-2 "Part 2" heading,
    // or append them when there is no such heading.
    val part3 = indexOfFirst { it is LicenseBlock.Heading &&
        it.level == 2 && it.text.startsWith("Part 2") }
    // Only the first matching heading counts. "Part 2" also matches as a prefix of longer titles.
    return if (part3 >= 0) {
        // plus builds a new list, and the receiver is left unchanged.
        subList(0, part3 + 1) + androidDoc + subList(part3 + 1, size)
    } else this + androidDoc
}
