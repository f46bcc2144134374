/*
 * Builds an updated AffirmValues copy with one field changed from a form input and passes it to
 * onChange. Kind decides which field changes and what input type is expected, and any kind above 5
 * is treated as the scopes set.
 */
package com.ixlaren.drop.ui.rules.setups

/** Copies affirmation values with one changed part and hands them on. */
@Suppress("UNCHECKED_CAST")
class SetupFormsLambda3(
  private val onChange: Function1<*, *>,
  private val values: AffirmValues,
  private val kind: Int,
) : Function1<Any?, Unit> {

  public override operator fun invoke(p1: Any?) {
    val set = onChange as (AffirmValues) -> Any?
    when (kind) {
      0 -> {
        val index = p1 as Int
        // The index follows AffirmWhen.entries order, so an out-of-range index throws.
        val whenType = AffirmWhen.entries[index]
        set(values.copy(whenType = whenType))
      }
      1 -> {
        val custom = p1 as List<String>
        set(values.copy(custom = custom))
      }
      2 -> {
        val key = p1 as String
        // Picking "custom" the first time starts the custom list from the current phrases
        val updated = if (key == "custom" && values.custom == null) {
          // Later picks of "custom" keep the existing custom list, and choosing any other preset
          // leaves custom untouched.
          values.copy(preset = key, custom = values.phrases)
        } else {
          values.copy(preset = key)
        }
        set(updated)
      }
      3 -> {
        val text = p1 as String
        set(values.copy(minCount = text.trim().toIntOrNull()))
      }
      4 -> {
        val text = p1 as String
        set(values.copy(maxCount = text.trim().toIntOrNull()))
      }
      5 -> {
        val tags = p1 as List<String>
        set(values.copy(tags = tags))
      }
      else -> {
        val scopes = p1 as Set<String>
        set(values.copy(scopes = scopes))
      }
    }
  }
}
