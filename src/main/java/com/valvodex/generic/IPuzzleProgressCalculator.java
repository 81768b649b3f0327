package com.valvodex.generic;

import android.graphics.Bitmap;

/**
 * Game-specific reading of a puzzle (its CAF) and its save.
 */
public interface IPuzzleProgressCalculator {
    /**
     * Progress from 0 to 1.
     */
    float calculatePuzzleProgress(String caf, String save);

    /**
     * The small and the large thumbnail.
     */
    Bitmap[] generatePuzzleThumbnails(String caf, String save);
}
