package com.valvodex.generic;

/**
 * A puzzle's header as read from its CAF, handed to GenVolumesManager.newPuzzle.
 */
public class GenPuzzleInfo {
    public String puzzleId = "";
    public String puzzleSize = "";
    /**
     * By default a puzzle is for both phones and tablets: the two masks are OR'd.
     */
    public int mask = GenVolumesManager.PHONE_MASK | GenVolumesManager.TABLET_MASK;
    public String puzzleIdVariant = "";
    public String puzzleModel = "";
    public String puzzleName = "";
    public String puzzleDifficulty = "";
    public String puzzleDots = "";
}
