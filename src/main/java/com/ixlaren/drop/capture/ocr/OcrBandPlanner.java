package com.ixlaren.drop.capture.ocr;

import com.ixlaren.drop.core.model.DropRect;

import kotlin.ranges.RangesKt;

/**
 * Plans an OCR band spanning a rect from its top edge to its bottom edge,
 * padded and clamped to [0, max].
 */
public abstract class OcrBandPlanner {

    public static OcrBand spanOf(DropRect rect, int pad, int max) {
        // Floor the top and ceil the bottom so partly covered pixel rows stay inside. Example: y
        // 10.4, h 5.2, pad 4, max 1080 gives 6..20. coerceIn throws if max < 0.
        int top = (int) (float) Math.floor(rect.getY());
        int bottom = (int) (float) Math.ceil(rect.getY() + rect.getH());
        return new OcrBand(
                RangesKt.coerceIn(top - pad, 0, max),
                RangesKt.coerceIn(bottom + pad, 0, max)
        );
    }
}
