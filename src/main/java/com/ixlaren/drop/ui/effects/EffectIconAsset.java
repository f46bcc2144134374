/*
 * Immutable value for one effect icon: a string id, a drawable resource int and two long colour
 * values named light and dark, with equality and hashing over all four fields.
 */
package com.ixlaren.drop.ui.effects;



public final class EffectIconAsset {
   public final long dark;
   public final int drawable;
   public final String id;
   public final long light;

   /**
    * Parameters come in the order light, drawable, id, dark, which is not the field order, so
    * positional callers must follow it.
    */
   public EffectIconAsset(long light, int drawable, String id, long dark) {
      super();
      this.id = id;
      this.drawable = drawable;
      this.light = light;
      this.dark = dark;
   }

   @Override
   public final boolean equals(Object other) {
      if (this == other) {
         return true;
      } else {
         if (other instanceof EffectIconAsset) {
            EffectIconAsset asset = (EffectIconAsset) other;
            // id must be non-null, since both equals and hashCode call methods on it.
            if (this.id.equals(asset.id)) {
               if (this.drawable == asset.drawable) {
                  if (this.light == asset.light) {
                     if (this.dark == asset.dark) {
                        return true;
                     }
                  }
               }
            }
         }

         return false;
      }
   }

   @Override
   public final int hashCode() {
      int idHash = this.id.hashCode();
      int drawableHash = Integer.hashCode(this.drawable);
      int lightHash = Long.hashCode(this.light);
      int darkHash = Long.hashCode(this.dark);
      return ((idHash * 31 + drawableHash) * 31 + lightHash) * 31 + darkHash;
   }

   @Override
   public final String toString() {
      // Colours print as unsigned hex of the stored long rather than as decimal.
      String lightText = Long.toHexString(this.light);
      String darkText = Long.toHexString(this.dark);
      return "EffectIconAsset(id=" + this.id + ", drawable=" + this.drawable + ", light=" + lightText + ", dark=" + darkText + ")";
   }
}
