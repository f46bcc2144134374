/*
 * Decides which part of a frame a detection model should read and at what input size. planScan
 * always builds a whole-frame plan first. When NsfwSessionKt.getSymbolicSize is true, it then
 * tries a magnified crop around the focus box, enlarging the crop region over at most four passes
 * to take in boxes that its window edge would cut. It falls back to the whole-frame plan when the
 * crop would not magnify enough or never settles. grown and union are the box arithmetic it relies
 * on.
 */
package com.ixlaren.drop.capture.nsfw;

import com.ixlaren.drop.capture.motion.PxBox;

import java.util.ArrayList;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.math.MathKt;
import kotlin.ranges.RangesKt;

public abstract class ScanRegionKt {
    /** Grows the box by the margin on every side, clipped to the frame. */
    public static final PxBox grown(PxBox box, int margin, int maxWidth, int maxHeight) {
        int left = Math.max(0, box.x - margin);
        int y = box.y;
        int top = Math.max(0, y - margin);
        // Width and height are the clipped far edge minus the clipped near edge. Example: x=10,
        // w=20, margin 16, maxWidth 40 gives left 0, right min(40, 46) = 40, width 40. A box lying
        // wholly past the frame comes out with width zero or negative.
        return new PxBox(left, top, Math.min(maxWidth, box.x + box.w + margin) - left,
                Math.min(maxHeight, y + box.h + margin) - top);
    }

    public static final ScanPlan planScan(NsfwModel model, int frameWidth, int frameHeight, PxBox focus,
            ArrayList boxes, int maxSize) {
        // With a symbolic size the caller's maxSize sets the input side; otherwise the model's
        // fixed input size does, and no crop is attempted.
        int side;
        if (NsfwSessionKt.getSymbolicSize(model)) {
            side = maxSize;
        } else {
            side = model.getInputSize();
        }
        // Full-frame input size: the long side at `side`, the short side rounded up to a multiple of 64.
        Pair pair;
        if (NsfwSessionKt.getSymbolicSize(model) && frameWidth > 0 && frameHeight > 0) {
            float sideF = side;
            float widthF = frameWidth;
            float heightF = frameHeight;
            float scale = Math.min(sideF / widthF, sideF / heightF);
            // Example: side 640, frame 1080x1920 gives scale min(0.593, 0.333) = 0.333; the width
            // 360 rounds up to 384, so the pair is (384, 640).
            if (frameHeight >= frameWidth) {
                Integer fitWidth = Math.min(side, (int) ((float) Math.ceil(MathKt.roundToInt(widthF * scale) / 64.0F) * 64));
                Integer fitHeight = side;
                pair = new Pair(fitWidth, fitHeight);
            } else {
                Integer fitWidth = side;
                Integer fitHeight = Math.min(side, (int) ((float) Math.ceil(MathKt.roundToInt(heightF * scale) / 64.0F) * 64));
                pair = new Pair(fitWidth, fitHeight);
            }
        } else {
            // A fixed-size model, or a frame with a zero or negative side, gets a square
            // side-by-side input.
            Integer fitWidth = side;
            Integer fitHeight = side;
            pair = new Pair(fitWidth, fitHeight);
        }
        int scanWidth = ((Number) pair.getFirst()).intValue();
        int scanHeight = ((Number) pair.getSecond()).intValue();
        PxBox fullBox = new PxBox(0, 0, frameWidth, frameHeight);
        ScanPlan fullPlan = new ScanPlan(fullBox, scanWidth, scanHeight, true);
        if (NsfwSessionKt.getSymbolicSize(model)) {
            // fullScale is how much the whole-frame plan magnifies; for the example above it is
            // min(384/1080, 640/1920) = 0.333.
            float fullScale = Math.min((float) scanWidth / frameWidth, (float) scanHeight / frameHeight);
            int capacity = CollectionsKt.collectionSizeOrDefault(boxes, 10);
            ArrayList clipped = new ArrayList<>(capacity);
            int boxCount = boxes.size();
            for (int index = 0; index < boxCount; index++) {
                Object o = boxes.get(index);
                // A margin of 0 only clips each box to the frame.
                clipped.add(grown((PxBox) o, 0, frameWidth, frameHeight));
            }
            ArrayList nonEmpty = new ArrayList<>();
            int clippedCount = clipped.size();
            for (int index = 0; index < clippedCount; index++) {
                Object o = clipped.get(index);
                PxBox candidate = (PxBox) o;
                // Boxes left with no width or height after clipping, such as ones wholly
                // off-frame, are dropped so they can neither join nor cut the region.
                if (candidate.w > 0 && candidate.h > 0) {
                    nonEmpty.add(o);
                }
            }
            // The region starts as the focus box padded by 16 px and clipped to the frame; later
            // steps only ever enlarge it.
            PxBox region = grown(focus, 16, frameWidth, frameHeight);
            for (int pass = 0; pass < 4; pass++) {
                int nonEmptyCount = nonEmpty.size();
                for (int index = 0; index < nonEmptyCount; index++) {
                    Object o = nonEmpty.get(index);
                    PxBox candidate = (PxBox) o;
                    // A single sweep in list order can miss a box that only touches the region
                    // after a later box has been merged; the next pass picks it up.
                    if (candidate.overlaps(region)) {
                        region = union(region, candidate);
                    }
                }
                boolean landscape = region.w >= region.h;
                // Short side of the crop: about 4/7 of the max size, rounded up to a multiple of 32.
                int shortSide = (maxSize * 4 / 7 + 31) / 32 * 32;
                Pair cropSize;
                // A square region counts as landscape, so it gets the wide crop.
                if (landscape) {
                    Integer cropWidthValue = maxSize;
                    Integer cropHeightValue = shortSide;
                    cropSize = new Pair(cropWidthValue, cropHeightValue);
                } else {
                    Integer cropWidthValue = shortSide;
                    Integer cropHeightValue = maxSize;
                    cropSize = new Pair(cropWidthValue, cropHeightValue);
                }
                int cropWidth = ((Number) cropSize.getFirst()).intValue();
                int cropHeight = ((Number) cropSize.getSecond()).intValue();
                float cropWidthF = cropWidth;
                float scaleX = cropWidthF / region.w;
                float cropHeightF = cropHeight;
                // The crop magnifies the region by the smaller axis ratio, capped at 2x. Example:
                // region 200x100, maxSize 640 gives min(3.2, 3.84, 2.0) = 2.0.
                float cropScale = Math.min(scaleX, Math.min(cropHeightF / region.h, 2.0F));
                // A crop is only worth it when it magnifies clearly more than the full frame does.
                if (cropScale < 1.15F * fullScale) {
                    return fullPlan;
                }
                // Window size in frame pixels is the crop size divided by the scale, so the
                // example gives 320x192, never larger than the frame.
                int windowWidth = Math.min(frameWidth, (int) (float) Math.ceil(cropWidthF / cropScale));
                int windowHeight = Math.min(frameHeight, (int) (float) Math.ceil(cropHeightF / cropScale));
                int regionX = region.x;
                // The window is centred on the region and then shifted to stay inside the frame;
                // since the window is at most the frame size, the upper bound is never below 0.
                int left = RangesKt.coerceIn(region.w / 2 + regionX - windowWidth / 2, 0, frameWidth - windowWidth);
                int regionY = region.y;
                int top = RangesKt.coerceIn(region.h / 2 + regionY - windowHeight / 2, 0, frameHeight - windowHeight);
                PxBox window = new PxBox(left, top, windowWidth, windowHeight);
                // Boxes cut by the crop window's edge.
                ArrayList cut = new ArrayList<>();
                int candidateCount = nonEmpty.size();
                for (int index = 0; index < candidateCount; index++) {
                    Object o = nonEmpty.get(index);
                    PxBox candidate = (PxBox) o;
                    if (candidate.overlaps(window)) {
                        int candidateX = candidate.x;
                        int windowX = window.x;
                        // A box counts as cut when it overlaps the window but is not wholly inside
                        // it; fully contained boxes are skipped.
                        if (candidateX >= windowX) {
                            int candidateY = candidate.y;
                            int windowY = window.y;
                            if (candidateY >= windowY && (candidateX + candidate.w <= windowX + window.w
                                    && candidateY + candidate.h <= windowY + window.h)) {
                                continue;
                            }
                        }
                        cut.add(o);
                    }
                }
                if (cut.isEmpty()) {
                    // No box straddles the window edge, so the crop is accepted at the model size
                    // computed for this pass.
                    return new ScanPlan(window, cropWidth, cropHeight, false);
                }
                int cutCount = cut.size();
                // Cut boxes are merged into the region and the next pass rebuilds the window
                // around the larger area.
                for (int index = 0; index < cutCount; index++) {
                    Object o = cut.get(index);
                    region = union(region, (PxBox) o);
                }
            }
            // Four passes in a row still cut some box, so the whole frame is scanned.
            return fullPlan;
        }
        return fullPlan;
    }

    /**
     * Smallest box covering both boxes. Example: (0,0,10,10) and (5,5,10,10) give (0,0,15,15);
     * disjoint boxes also take in the gap between them.
     */
    public static final PxBox union(PxBox box, PxBox other) {
        int left = Math.min(box.x, other.x);
        int y = box.y;
        int otherY = other.y;
        int top = Math.min(y, otherY);
        return new PxBox(left, top, Math.max(box.x + box.w, other.x + other.w) - left,
                Math.max(y + box.h, otherY + other.h) - top);
    }
}
