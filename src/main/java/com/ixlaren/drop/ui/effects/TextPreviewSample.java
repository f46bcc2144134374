/*
 * Immutable value bundling a DetectionFrame, a Rect region, a MatchedText source and an int
 * background, with equality and hashing over all four fields.
 */
package com.ixlaren.drop.ui.effects;

import androidx.compose.ui.geometry.Rect;

import com.ixlaren.drop.core.capture.DetectionFrame;
import com.ixlaren.drop.core.engine.MatchedText;

public final class TextPreviewSample {
   public final DetectionFrame frame;
   public final Rect region;
   public final MatchedText source;
   public final int background;

   public TextPreviewSample(DetectionFrame frame, Rect region, MatchedText source, int background) {
      this.frame = frame;
      this.region = region;
      this.source = source;
      this.background = background;
   }

   @Override
   public final boolean equals(Object other) {
      // Identity returns true at once. Otherwise every field must match, and frame, region and
      // source must be non-null because equals is called on them.
      if (this != other) {
         if (other instanceof TextPreviewSample) {
            TextPreviewSample sample = (TextPreviewSample) other;
            if (frame.equals(sample.frame) && region.equals(sample.region) && source.equals(sample.source)
                  && background == sample.background) {
               return true;
            }
         }
         return false;
      }
      return true;
   }

   @Override
   public final int hashCode() {
      // Combines the hashes as ((frame*31 + region)*31 + source)*31 + background. For example,
      // hashes 1, 2 and 3 with background 4 step through 31, 1023 and 31806 to give 31810.
      int frameHash = frame.hashCode() * 31;
      int regionHash = (region.hashCode() + frameHash) * 31;
      int sourceHash = (source.hashCode() + regionHash) * 31;
      return Integer.hashCode(background) + sourceHash;
   }

   @Override
   public final String toString() {
      return "TextPreviewSample(frame=" + frame + ", region=" + region + ", source=" + source + ", background="
            + background + ")";
   }
}
