package com.valvodex.generic;

import org.xml.sax.helpers.DefaultHandler;

import java.util.ArrayList;

/**
 * SAX handler of a volume file: its puzzles' ids and masks and its next update date.
 */
class VolumeParserHandler extends DefaultHandler implements GenXmlParser.VolumeData {
    private final ArrayList<String> puzzleIds = new ArrayList<>();
    private final ArrayList<Integer> puzzleMasks = new ArrayList<>();
    private String nextUpdateDate = "";

    @Override
    public ArrayList<String> getPuzzleIds() {
        return puzzleIds;
    }

    @Override
    public ArrayList<Integer> getPuzzleMasks() {
        return puzzleMasks;
    }

    @Override
    public String getNextUpdateDate() {
        return nextUpdateDate;
    }
}
