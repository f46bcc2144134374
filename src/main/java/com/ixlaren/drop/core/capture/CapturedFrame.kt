package com.ixlaren.drop.core.capture

import android.graphics.Bitmap
import com.ixlaren.drop.capture.ocr.OcrPlan

/** A frame for the per-profile OCR scan: its bitmap, capture time and the bands to read. */
class CapturedFrame(val bitmap: Bitmap, val timeMs: Long, val layout: OcrPlan.Bands)
