package com.ixlaren.drop.capture.nsfw

enum class NsfwModel(
  val id: String,
  val label: String,
  val source: NsfwModelSource,
) {

  /**
   * A blank sha256 skips verification after download.
   */
  MOBILENET_V2(
    "mobilenet_v2",
    "MobileNetV2 (airfoil/transformers)",
    NsfwModelSource.Download(
      url = "https://huggingface.co/example-author/MobileNetV2-nsfw/resolve/main/model.onnx",
      file = "nsfw-mobilenet-v2.onnx",
      size = 8_940_000L,
      sha256 = "33129c40d3f3298187f1b7f4dda65747fd88deecc8dc4a521b68c9dcda656da8",
    ),
  ),

  /**
   * NsfwModelStore fetches only Download sources; any other source leaves it in Failed.
   */
  NUDENET_320N(
    "nudenet_320n",
    "NudeNet v3 320n (scripts/)",
    NsfwModelSource.Script("nudenet-320n.onnx", "scripts/export-nsfw-models.py"),
  ),

  CLIP_NUDE("clip_nude", "CLIP ViT-B/32 nude (not shipped)", unavailable("clip-nude.onnx", "2.x extensions tokenizer is its own story", "")),
  LARKSPUR_QF(
    "larkspur_qf",
    "Larkspur Q-functions (not shipped)",
    unavailable("gantman-q.onnx", "no ONNX graph published; fetch ships with the q-function head", ""),
  ),
  ;

  /** The download size in whole megabytes, 0 when nothing is downloaded. */
  val sizeMb: Int get() = ((source as? NsfwModelSource.Download)?.size ?: 0L).let { ((it + 500_000) / 1_000_000).toInt() }

  /** The classes the model reports: the classifier's or NudeNet's; none for a model not shipped. */
  val classes: List<String> get() = when (this) {
    MOBILENET_V2 -> OrtNsfwDetector.GANTMAN
    NUDENET_320N -> OrtNsfwDetector.NUDENET
    else -> emptyList()
  }

  /** The side of the square input a fixed-size model takes; NudeNet 320n's default. */
  val inputSize: Int get() = if (this == NUDENET_320N) 320 else 224

  companion object {
    /**
     * An unknown or stale id falls back to default instead of throwing.
     */
    fun fromPref(id: String): NsfwModel = entries.firstOrNull { it.id == id } ?: default

    val default = MOBILENET_V2
  }
}
