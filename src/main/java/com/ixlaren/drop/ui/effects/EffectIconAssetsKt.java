/*
 * Builds a fixed table of effect icons, plus two lookups over it, once when the class is first
 * initialised. Each entry ties a string id to a drawable resource and to a light and a dark colour
 * made with ColorKt.Color. effectIconsById indexes the 64 entries by id in table order, and
 * effectIconAliases maps 29 alternate ids to ids from that table. Every alias target is a key in
 * effectIconsById, and no alias key is itself a primary id. Reading effectIconAliases and then
 * effectIconsById therefore always reaches an entry in one hop.
 */
package com.ixlaren.drop.ui.effects;

import androidx.compose.ui.graphics.ColorKt;


import com.IxlaRen.SubControl.R;

import java.util.LinkedHashMap;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;

/**
 * Holds only static state and is never instantiated. The JVM runs the static block once, under its
 * class-initialisation lock, before any thread can read either field, so both maps are complete
 * when first seen.
 */
public abstract class EffectIconAssetsKt {
   /**
    * Keys are the id fields of the table entries, and iteration follows table order, with spiral
    * first and turn_to_glitter last. Map.get returns null for an id that is not a key here,
    * including alias ids not first resolved through effectIconAliases. Nothing in this class
    * substitutes the entry keyed unknown for a miss. Because the field is static, every reader
    * shares this one map.
    */
   public static final LinkedHashMap<String, EffectIconAsset> effectIconsById;
   /**
    * Declared as Object, so readers must cast it to a Map before any lookup. mapOf over pairs
    * yields a read-only map that keeps the pairs' order, with alternate ids as keys and ids from
    * effectIconsById as values. Several aliases share a target: censor_bar and black_bar both give
    * censor, and flash_card, banner and flash_screen all give flash. An alias and its target
    * therefore resolve to the same EffectIconAsset instance.
    */
   public static final Object effectIconAliases;

   static {
      // The listing order here becomes the iteration order of effectIconsById. Each constructor
      // call passes the light colour, drawable, id and dark colour in that order. Many entries
      // reuse one colour pair, for example spiral, glitch, video and mushroom, so colour alone
      // does not tell effects apart; id and drawable do. Ids must stay distinct, because a
      // repeated id would replace the earlier entry when the map is filled below.
      Iterable icons = CollectionsKt.listOf(
         new EffectIconAsset[]{
            new EffectIconAsset(
               ColorKt.Color(4289145467L),
               R.drawable.fx_icon_spiral,
               "spiral",
               ColorKt.Color(4293827536L)
            ),
            new EffectIconAsset(
               ColorKt.Color(4285482679L),
               R.drawable.fx_icon_rings,
               "rings",
               ColorKt.Color(4290484974L)
            ),
            new EffectIconAsset(
               ColorKt.Color(4280837815L),
               R.drawable.fx_icon_vortex,
               "vortex",
               ColorKt.Color(4287544314L)
            ),
            new EffectIconAsset(
               ColorKt.Color(4279729520L),
               R.drawable.fx_icon_pinwheel,
               "pinwheel",
               ColorKt.Color(4287026627L)
            ),
            new EffectIconAsset(
               ColorKt.Color(4278744454L),
               R.drawable.fx_icon_pixelate,
               "pixelate",
               ColorKt.Color(4286895332L)
            ),
            new EffectIconAsset(
               ColorKt.Color(4280837815L),
               R.drawable.fx_icon_blur,
               "blur",
               ColorKt.Color(4287544314L)
            ),
            new EffectIconAsset(
               ColorKt.Color(4283983232L),
               R.drawable.fx_icon_censor,
               "censor",
               ColorKt.Color(4289576147L)
            ),
            new EffectIconAsset(
               ColorKt.Color(4290264920L),
               R.drawable.fx_icon_redacted,
               "redacted",
               ColorKt.Color(4293826729L)
            ),
            new EffectIconAsset(
               ColorKt.Color(4287914762L),
               R.drawable.fx_icon_scramble,
               "scramble",
               ColorKt.Color(4293311848L)
            ),
            new EffectIconAsset(
               ColorKt.Color(4289615144L),
               R.drawable.fx_icon_locked,
               "locked",
               ColorKt.Color(4293766275L)
            ),
            new EffectIconAsset(
               ColorKt.Color(4289145467L),
               R.drawable.fx_icon_glitch,
               "glitch",
               ColorKt.Color(4293827536L)
            ),
            new EffectIconAsset(
               ColorKt.Color(4283983232L),
               R.drawable.fx_icon_noise,
               "noise",
               ColorKt.Color(4289576147L)
            ),
            new EffectIconAsset(
               ColorKt.Color(4285482679L),
               R.drawable.fx_icon_chroma,
               "chroma",
               ColorKt.Color(4290484974L)
            ),
            new EffectIconAsset(
               ColorKt.Color(4280837815L),
               R.drawable.fx_icon_vhs,
               "vhs",
               ColorKt.Color(4287544314L)
            ),
            new EffectIconAsset(
               ColorKt.Color(4287914762L),
               R.drawable.fx_icon_flash,
               "flash",
               ColorKt.Color(4293311848L)
            ),
            new EffectIconAsset(
               ColorKt.Color(4289615144L),
               R.drawable.fx_icon_countdown,
               "countdown",
               ColorKt.Color(4293766275L)
            ),
            new EffectIconAsset(
               ColorKt.Color(4282546999L),
               R.drawable.fx_icon_type_to_unlock,
               "type_to_unlock",
               ColorKt.Color(4289058702L)
            ),
            new EffectIconAsset(
               ColorKt.Color(4282546999L),
               R.drawable.fx_icon_write_lines,
               "write_lines",
               ColorKt.Color(4289058702L)
            ),
            new EffectIconAsset(
               ColorKt.Color(4279729520L),
               R.drawable.fx_icon_on_screen_display,
               "on_screen_display",
               ColorKt.Color(4287026627L)
            ),
            new EffectIconAsset(
               ColorKt.Color(4289145467L),
               R.drawable.fx_icon_glitch_image,
               "glitch_image",
               ColorKt.Color(4293827536L)
            ),
            new EffectIconAsset(
               ColorKt.Color(4279729520L),
               R.drawable.fx_icon_image,
               "image",
               ColorKt.Color(4287026627L)
            ),
            new EffectIconAsset(
               ColorKt.Color(4285482679L),
               R.drawable.fx_icon_dvd,
               "dvd",
               ColorKt.Color(4290484974L)
            ),
            new EffectIconAsset(
               ColorKt.Color(4289145467L),
               R.drawable.fx_icon_video,
               "video",
               ColorKt.Color(4293827536L)
            ),
            new EffectIconAsset(
               ColorKt.Color(4280837815L),
               R.drawable.fx_icon_tunnel,
               "tunnel",
               ColorKt.Color(4287544314L)
            ),
            new EffectIconAsset(
               ColorKt.Color(4278744454L),
               R.drawable.fx_icon_double_vision,
               "double_vision",
               ColorKt.Color(4286895332L)
            ),
            new EffectIconAsset(
               ColorKt.Color(4282546999L),
               R.drawable.fx_icon_word_rain,
               "word_rain",
               ColorKt.Color(4289058702L)
            ),
            new EffectIconAsset(
               ColorKt.Color(4290264920L),
               R.drawable.fx_icon_heartbeat,
               "heartbeat",
               ColorKt.Color(4293826729L)
            ),
            new EffectIconAsset(
               ColorKt.Color(4279729520L),
               R.drawable.fx_icon_clear,
               "clear",
               ColorKt.Color(4287026627L)
            ),
            new EffectIconAsset(
               ColorKt.Color(4287914762L),
               R.drawable.fx_icon_strobe_clear,
               "strobe_clear",
               ColorKt.Color(4293311848L)
            ),
            new EffectIconAsset(
               ColorKt.Color(4278744454L),
               R.drawable.fx_icon_browser,
               "browser",
               ColorKt.Color(4286895332L)
            ),
            new EffectIconAsset(
               ColorKt.Color(4285482679L),
               R.drawable.fx_icon_audio,
               "audio",
               ColorKt.Color(4290484974L)
            ),
            new EffectIconAsset(
               ColorKt.Color(4289145467L),
               R.drawable.fx_icon_effect_set,
               "effect_set",
               ColorKt.Color(4293827536L)
            ),
            new EffectIconAsset(
               ColorKt.Color(4283983232L),
               R.drawable.fx_icon_shader,
               "shader",
               ColorKt.Color(4289576147L)
            ),
            new EffectIconAsset(
               ColorKt.Color(4287914762L),
               R.drawable.fx_icon_openshock,
               "openshock",
               ColorKt.Color(4293311848L)
            ),
            new EffectIconAsset(
               ColorKt.Color(4280837815L),
               R.drawable.fx_icon_chaster,
               "chaster",
               ColorKt.Color(4287544314L)
            ),
            new EffectIconAsset(
               ColorKt.Color(4285482679L),
               R.drawable.fx_icon_discord_shame,
               "discord_shame",
               ColorKt.Color(4290484974L)
            ),
            new EffectIconAsset(
               ColorKt.Color(4289145467L),
               R.drawable.fx_icon_buttplug,
               "buttplug",
               ColorKt.Color(4293827536L)
            ),
            new EffectIconAsset(
               ColorKt.Color(4278744454L),
               R.drawable.fx_icon_volume,
               "volume",
               ColorKt.Color(4286895332L)
            ),
            new EffectIconAsset(
               ColorKt.Color(4283983232L),
               R.drawable.fx_icon_mute_audio,
               "mute_audio",
               ColorKt.Color(4289576147L)
            ),
            new EffectIconAsset(
               ColorKt.Color(4287914762L),
               R.drawable.fx_icon_backlight,
               "backlight",
               ColorKt.Color(4293311848L)
            ),
            new EffectIconAsset(
               ColorKt.Color(4283983232L),
               R.drawable.fx_icon_unknown,
               "unknown",
               ColorKt.Color(4289576147L)
            ),
            new EffectIconAsset(
               ColorKt.Color(4285482679L),
               R.drawable.fx_icon_glitch_label,
               "glitch_label",
               ColorKt.Color(4290484974L)
            ),
            new EffectIconAsset(
               ColorKt.Color(4285482679L),
               R.drawable.fx_icon_blur_label,
               "blur_label",
               ColorKt.Color(4290484974L)
            ),
            new EffectIconAsset(
               ColorKt.Color(4285482679L),
               R.drawable.fx_icon_static_label,
               "static_label",
               ColorKt.Color(4290484974L)
            ),
            new EffectIconAsset(
               ColorKt.Color(4285482679L),
               R.drawable.fx_icon_matrix,
               "matrix",
               ColorKt.Color(4290484974L)
            ),
            new EffectIconAsset(
               ColorKt.Color(4285482679L),
               R.drawable.fx_icon_neon_grid,
               "neon_grid",
               ColorKt.Color(4290484974L)
            ),
            new EffectIconAsset(
               ColorKt.Color(4285482679L),
               R.drawable.fx_icon_stripy,
               "stripy",
               ColorKt.Color(4290484974L)
            ),
            new EffectIconAsset(
               ColorKt.Color(4285482679L),
               R.drawable.fx_icon_caution_tape,
               "caution_tape",
               ColorKt.Color(4290484974L)
            ),
            new EffectIconAsset(
               ColorKt.Color(4285482679L),
               R.drawable.fx_icon_error_windows,
               "error_windows",
               ColorKt.Color(4290484974L)
            ),
            new EffectIconAsset(
               ColorKt.Color(4285482679L),
               R.drawable.fx_icon_error_macos,
               "error_macos",
               ColorKt.Color(4290484974L)
            ),
            new EffectIconAsset(
               ColorKt.Color(4285482679L),
               R.drawable.fx_icon_error_gnome,
               "error_gnome",
               ColorKt.Color(4290484974L)
            ),
            new EffectIconAsset(
               ColorKt.Color(4280837815L),
               R.drawable.fx_icon_color_correction,
               "color_correction",
               ColorKt.Color(4287544314L)
            ),
            new EffectIconAsset(
               ColorKt.Color(4289145467L),
               R.drawable.fx_icon_glow,
               "glow",
               ColorKt.Color(4293827536L)
            ),
            new EffectIconAsset(
               ColorKt.Color(4279729520L),
               R.drawable.fx_icon_sway,
               "sway",
               ColorKt.Color(4287026627L)
            ),
            new EffectIconAsset(
               ColorKt.Color(4287914762L),
               R.drawable.fx_icon_jitter,
               "jitter",
               ColorKt.Color(4293311848L)
            ),
            new EffectIconAsset(
               ColorKt.Color(4285482679L),
               R.drawable.fx_icon_hypnosis,
               "hypnosis",
               ColorKt.Color(4290484974L)
            ),
            new EffectIconAsset(
               ColorKt.Color(4289145467L),
               R.drawable.fx_icon_text_decoration,
               "text_decoration",
               ColorKt.Color(4293827536L)
            ),
            new EffectIconAsset(
               ColorKt.Color(4289145467L),
               R.drawable.fx_icon_text_adjustment,
               "text_adjustment",
               ColorKt.Color(4293827536L)
            ),
            new EffectIconAsset(
               ColorKt.Color(4289145467L),
               R.drawable.fx_icon_font_replace,
               "font_replace",
               ColorKt.Color(4293827536L)
            ),
            new EffectIconAsset(
               ColorKt.Color(4289145467L),
               R.drawable.fx_icon_flash_replace,
               "flash_replace",
               ColorKt.Color(4293827536L)
            ),
            new EffectIconAsset(
               ColorKt.Color(4283983232L),
               R.drawable.fx_icon_screen_shutdown,
               "screen_shutdown",
               ColorKt.Color(4289576147L)
            ),
            new EffectIconAsset(
               ColorKt.Color(4289145467L),
               R.drawable.fx_icon_physics,
               "physics",
               ColorKt.Color(4293827536L)
            ),
            new EffectIconAsset(
               ColorKt.Color(4289145467L),
               R.drawable.fx_icon_mushroom,
               "mushroom",
               ColorKt.Color(4293827536L)
            ),
            new EffectIconAsset(
               ColorKt.Color(4289145467L),
               R.drawable.fx_icon_turn_to_glitter,
               "turn_to_glitter",
               ColorKt.Color(4293827536L)
            )
         }
      );
      // collectionSizeOrDefault returns the list's own size, 64 here, because a list is a
      // Collection; the default of 10 applies only to an Iterable of unknown size. mapCapacity
      // then turns that expected count into an initial capacity with headroom for the map's load
      // factor, so the 64 puts below fit without a resize.
      int mapCapacity = MapsKt.mapCapacity(CollectionsKt.collectionSizeOrDefault(icons, 10));
      // The floor of 16 only matters for short tables; with 64 entries the computed capacity is
      // already larger and is used as is.
      LinkedHashMap<String, EffectIconAsset> byId = new LinkedHashMap<>(mapCapacity < 16 ? 16 : mapCapacity);

      // icons is a raw Iterable, so each element is cast back to EffectIconAsset. An element of
      // another type would throw during class initialisation, and later uses of the class would
      // then fail too.
      for (Object element : icons) {
         // For a new key, put appends to the insertion order; for a key already present, it
         // replaces the value but keeps the key's first position.
         byId.put(((EffectIconAsset) element).id, (EffectIconAsset) element);
      }

      // Assigned only after the loop, so the published map already holds all 64 entries.
      effectIconsById = byId;
      // Alternate effect ids mapped to the id of the icon they share.
      effectIconAliases = MapsKt.mapOf(
         new Pair("hypno_spiral", "spiral"),
         new Pair("hypno_rings", "rings"),
         new Pair("hypno_vortex", "vortex"),
         new Pair("hypno_pinwheel", "pinwheel"),
         new Pair("censor_bar", "censor"),
         new Pair("black_bar", "censor"),
         new Pair("redacted_bar", "redacted"),
         new Pair("screen_noise", "noise"),
         new Pair("chromatic_aberration", "chroma"),
         new Pair("flash_card", "flash"),
         new Pair("banner", "flash"),
         new Pair("flash_screen", "flash"),
         new Pair("type_unlock", "type_to_unlock"),
         new Pair("osd", "on_screen_display"),
         new Pair("image_overlay", "image"),
         new Pair("dvd_video", "dvd"),
         new Pair("video_overlay", "video"),
         new Pair("play_video", "video"),
         new Pair("tunnel_vision", "tunnel"),
         new Pair("web_browser", "browser"),
         new Pair("browser_fullscreen", "browser"),
         new Pair("play_audio", "audio"),
         new Pair("apply_effect_set", "effect_set"),
         new Pair("open_shock", "openshock"),
         new Pair("chaster_add_time", "chaster"),
         new Pair("adjust_system_volume", "volume"),
         new Pair("labelled_censor", "glitch_label"),
         new Pair("text_replacement", "font_replace"),
         new Pair("text_dynamics", "physics")
      );
   }
}
