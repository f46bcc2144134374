package com.ixlaren.drop.capture.ocr

import com.ixlaren.drop.core.capture.HitEvent

/**
 * One profile's scan state: cleans each read line to the characters of the dictionary and reports
 * the lines that were not there in the previous scan.
 */
class ScanLoopClean(private val dictionary: () -> List<Char>, val profile: OcrModelStore.Profile) {
  private val known by lazy { dictionary().toHashSet() }
  private var last = emptySet<String>()

  fun scan(lines: List<OcrLine>, timeMs: Long): List<HitEvent> {
    val cleaned = lines.map { line -> line to line.text.filter { it in known }.trim() }.filter { it.second.isNotEmpty() }
    val hits = cleaned.filter { it.second !in last }.map { (line, text) -> HitEvent(text, line.region, timeMs) }
    last = cleaned.mapTo(HashSet()) { it.second }
    return hits
  }

  /** Forgets the previous scan, so every line is reported again. */
  fun clear() {
    last = emptySet()
  }
}
