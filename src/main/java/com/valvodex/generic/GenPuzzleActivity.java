package com.valvodex.generic;

/**
 * The puzzle screen, whose board the native puzzle engine draws.
 */
public class GenPuzzleActivity extends GenericActivity {
    public static GenPuzzleActivity currentPuzzleActivity = null;
    protected boolean isPuzzleSolved = false;

    public void runOnGLThread(Runnable runnable) {
        runnable.run();
    }

    protected void onNativePuzzleChangedExt(int updatesFlag) {
    }
}
