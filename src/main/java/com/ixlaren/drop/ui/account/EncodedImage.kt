package com.ixlaren.drop.ui.account

import android.graphics.Bitmap

/** A picked image prepped for the API, plus a bitmap for the local live preview. */
data class EncodedImage(val payload: Pair<String, String>, val preview: Bitmap)
