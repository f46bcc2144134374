/*
 * Bundles unlock callbacks with a flag saying whether input is editable.
 */
package com.ixlaren.drop.effects

public class UnlockInput(
  public val view: () -> Unit,
  public val onType: (String) -> Unit,
  public val onSubmit: () -> Unit,
  public val editable: Boolean,
)
