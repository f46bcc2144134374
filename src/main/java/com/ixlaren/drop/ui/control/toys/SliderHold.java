/*
 * Immutable pair of an int level and a long atMs, compared and hashed by both fields.
 */
package com.ixlaren.drop.ui.control.toys;

public final class SliderHold {
   public final int level;
   public final long atMs;

   public SliderHold(int level, long atMs) {
      this.level = level;
      this.atMs = atMs;
   }

   @Override
   public final boolean equals(Object other) {
      if (this == other) {
         return true;
      }
      if (!(other instanceof SliderHold)) {
         return false;
      }
      SliderHold hold = (SliderHold) other;
      if (level != hold.level) {
         return false;
      }
      return atMs == hold.atMs;
   }

   @Override
   public final int hashCode() {
      // Hash is 31 times the level plus Long.hashCode of atMs, so level 2 with atMs 5 gives 62 + 5
      // = 67.
      int levelHash = Integer.hashCode(level) * 31;
      return Long.hashCode(atMs) + levelHash;
   }

   @Override
   public final String toString() {
      return "SliderHold(level=" + level + ", atMs=" + atMs + ")";
   }
}
