/*
 * Replays a call to ToyRowsKt.ToyAccessRows when Compose restarts that scope. It passes back the
 * captured enabled, mine and locked flags, the content lambda and the change flags, along with the
 * composer that invoke receives.
 */
package com.ixlaren.drop.ui.control.toys;

import androidx.compose.runtime.RecomposeScopeImplKt;
import androidx.compose.runtime.Composer;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

// Recomposition callback that redraws ToyAccessRows with the captured arguments.
public final class ToyAccessRowsContent implements Function2 {
   public final int $$changed;
   public final Function2 $content;
   public final boolean $enabled;
   public final boolean $locked;
   public final boolean $mine;

   public ToyAccessRowsContent(boolean $enabled, boolean $mine, boolean $locked, Function2 $content, int $changed) {
      this.$enabled = $enabled;
      this.$mine = $mine;
      this.$locked = $locked;
      this.$content = $content;
      this.$$changed = $changed;
   }

   @Override
   public final Object invoke(Object composer, Object changed) {
      Composer $composer = (Composer) composer;
      // Uses the captured $$changed with its lowest bit set, adjusted by updateChangedFlags; the
      // changed argument of invoke is not read.
      int flags = RecomposeScopeImplKt.updateChangedFlags($$changed | 1);
      ToyRowsKt.ToyAccessRows($enabled, $mine, $locked, $content, $composer, flags);
      return Unit.INSTANCE;
   }
}
