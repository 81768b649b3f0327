package com.valvodex.generic;

import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;

/**
 * XML parser for volume, puzzle and saved game data
 */
public class GenXmlParser {

    /**
     * Single shared instance handed out by getSharedParser(); it holds no state, since every parse
     * builds its own factory, parser and handler.
     */
    private static GenXmlParser shared = new GenXmlParser();

    // Interface to provide data for saving game
    public interface SaveData {
        /**
         * All values are returned as the raw strings read from the saved game XML; no parsing or
         * validation happens here.
         */
        String getSolved();
        String getLastSaveDate();
        String getEmpty();
        String getTimeTotal();
    }

    // Interface to provide puzzle Ids data
    public interface PuzzleIdsData {
        ArrayList<String> getVolumePuzzleId();
        String nextUpdateDate();
    }

    // Interface to provide puzzle info data
    public interface PuzzleInfoData {
        String getPuzzleName();
        String getPuzzleSize();
        String getPuzzleDots();
        String getPuzzleVariant();
        String getPuzzleModel();
        String getPuzzleDifficulty();
    }

    /**
     * Puzzle ids and masks are reported as separate lists.
     */
    public interface VolumeData {
        public ArrayList<String> getPuzzleIds();
        public ArrayList<Integer> getPuzzleMasks();

        public String getNextUpdateDate();
    }

    // Constructor to prevent external instantiation
    private GenXmlParser() {

    }

    // Turn off resolving of external entities; features the parser doesn't know are skipped
    private static void disableExternalEntities(SAXParserFactory spf) {
        // Each feature is set in its own try block so that a parser rejecting the first one still
        // gets the second one applied.
        try {
            spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
        } catch (Exception e) {
            // Feature not supported by this parser
        }
        try {
            spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (Exception e) {
            // Feature not supported by this parser
        }
    }

    // Parse volume XML data
    public VolumeData volumeParser(InputStream data) throws Exception {
        // A new factory per call keeps the entity settings local to this parse and lets concurrent
        // calls share nothing.
        SAXParserFactory spf = SAXParserFactory.newInstance();
        disableExternalEntities(spf);
        SAXParser sp = spf.newSAXParser();
        VolumeParserHandler handler = new VolumeParserHandler();
        sp.parse(data, handler);
        // The handler collects the data while parsing and is itself returned as the result, so
        // each call yields a fresh object.
        return handler;
    }

    // Parse puzzle info XML data
    public PuzzleInfoData puzzleInfoParser(InputStream data) throws Exception {
        SAXParserFactory spf = SAXParserFactory.newInstance();
        disableExternalEntities(spf);
        SAXParser sp = spf.newSAXParser();
        PuzzleInfoParserHandler handler = new PuzzleInfoParserHandler();
        sp.parse(data, handler);
        return handler;
    }

    // Parse puzzle ids XML data
    public PuzzleIdsData puzzleIdsParser(InputStream data) throws Exception {
        SAXParserFactory spf = SAXParserFactory.newInstance();
        disableExternalEntities(spf);
        SAXParser sp = spf.newSAXParser();
        PuzzleIdsParserHandler handler = new PuzzleIdsParserHandler();
        sp.parse(data, handler);
        return handler;
    }

    // Parse saved game
    public SaveData saveParser(String data) throws Exception {
        SAXParserFactory spf = SAXParserFactory.newInstance();
        disableExternalEntities(spf);
        SAXParser sp = spf.newSAXParser();
        SaveHandler handler = new SaveHandler();
        // The saved game arrives as a string, so it is wrapped in a reader instead of being read
        // from a stream.
        sp.parse(new InputSource(new StringReader(data)), handler);
        return handler;
    }

    // Get the shared parser instance
    public static GenXmlParser getSharedParser () {
        return shared;
    }
}
