/*
 * Replays a call to ToyRowsKt.AccessRow when Compose restarts the row's scope. The constructor
 * captures the row's arguments and its original change flags, and invoke hands them back together
 * with the composer it receives.
 */
package com.ixlaren.drop.ui.control.toys;

import androidx.compose.runtime.RecomposeScopeImplKt;
import androidx.compose.runtime.Composer;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

// Recomposition callback that redraws AccessRow with the captured arguments.
public final class AccessRowContent implements Function2 {
   public final int $$changed;
   public final boolean $enabled;
   public final boolean $expanded;
   /**
    * Selects a branch in invoke, but both branches make the same AccessRow call, so every value
    * gives the same result.
    */
   public final int variant;
   public final boolean $selected;
   public final String $text;
   public final Function1 $onClick;

   public AccessRowContent(String $text, boolean $selected, boolean $enabled, boolean $expanded, Function1 $onClick, int $changed, int variant) {
      this.variant = variant;
      this.$text = $text;
      this.$selected = $selected;
      this.$enabled = $enabled;
      this.$expanded = $expanded;
      this.$onClick = $onClick;
      this.$$changed = $changed;
   }

   @Override
   public final Object invoke(Object composer, Object changed) {
      // The second argument from the runtime is never read; the flags come from the captured
      // $$changed instead.
      Composer $composer = (Composer) composer;
      switch (variant) {
         case 0: {
            // Sets the lowest bit of the captured flags, then lets updateChangedFlags rework them
            // before the call is replayed.
            int flags = RecomposeScopeImplKt.updateChangedFlags($$changed | 1);
            ToyRowsKt.AccessRow($text, $selected, $enabled, $expanded, $onClick, $composer, flags);
            break;
         }
         default: {
            int flags = RecomposeScopeImplKt.updateChangedFlags($$changed | 1);
            ToyRowsKt.AccessRow($text, $selected, $enabled, $expanded, $onClick, $composer, flags);
            break;
         }
      }
      return Unit.INSTANCE;
   }
}
