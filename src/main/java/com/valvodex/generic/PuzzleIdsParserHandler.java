/*
 * SAX handler that collects puzzle ids and the volume's nextUpdateDate attribute from a volume
 * document. Boolean flags form a state machine: a volume element starts the search for
 * spzcaf:puzzle, inside a puzzle the header is sought, and inside the header the code element's
 * family and variant attributes and the serialNumber text are captured. At the puzzle's end tag
 * the three parts are joined into one id. The id list and date are static and emptied at each
 * startDocument, so all instances share them.
 */
package com.valvodex.generic;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

class PuzzleIdsParserHandler extends DefaultHandler implements GenXmlParser.PuzzleIdsData {

    private Boolean searchVolume = true;
    private String puzzleIdFamily;
    private String puzzleIdVariant;
    private String puzzleIdSerial;
    private Boolean inCharPuzzleIdSerial = false;
    private Boolean searchPuzzle = false;
    private Boolean searchHeader = false;
    private Boolean searchCode = false;
    private Boolean searchSerialNumber = false;
    private Boolean inPuzzle = false;
    private Boolean inHeader = false;

    /**
     * The same list object is handed to callers, so a list obtained earlier changes when another
     * parse starts.
     */
    private static ArrayList<String> puzzleIds = new ArrayList<>();

    private static String nextUpdateDate = "";
    private String characters = "";

    @Override
    public ArrayList<String> getVolumePuzzleId() {
        return puzzleIds;
    }

    @Override
    public String nextUpdateDate() {
        return nextUpdateDate;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        super.startElement(uri, localName, qName, attributes);

        if (inPuzzle) {
            if (inHeader) {
                if (searchCode && qName.equalsIgnoreCase("code")) {
                    puzzleIdFamily = attributes.getValue("family");
                    puzzleIdVariant = attributes.getValue("variant");
                    searchCode = false;
                }
                if (searchSerialNumber && qName.equalsIgnoreCase("serialNumber")) {
                    inCharPuzzleIdSerial = true;
                    searchSerialNumber = false;
                }
            } else if (searchHeader && qName.equalsIgnoreCase("header")) {
                searchHeader = false;
                inHeader = true;
                searchCode = true;
                searchSerialNumber = true;
            }
        } else if (searchPuzzle) {
            if (qName.equalsIgnoreCase("spzcaf:puzzle")) {
                searchPuzzle = false;
                searchHeader = true;
                inPuzzle = true;
            }
        } else if (searchVolume) {
            if (qName.equalsIgnoreCase("volume")) {
                // When the attribute is absent, the value cleared in startDocument stays.
                String nextUpdateDateValue = attributes.getValue("nextUpdateDate");
                if (nextUpdateDateValue != null) {
                    nextUpdateDate = nextUpdateDateValue;
                }
                searchVolume = false;
                searchPuzzle = true;
            }
        }

    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        super.endElement(uri, localName, qName);

        // Runs on the first end tag after serialNumber opened, taking the accumulated text and
        // resetting the buffer.
        if (inCharPuzzleIdSerial) {
            puzzleIdSerial = characters;
            inCharPuzzleIdSerial = false;
            characters = "";
        }

        if (inPuzzle) {
            if (qName.equalsIgnoreCase("spzcaf:puzzle")) {
                // Family S, variant 9 and serial 0042 give S90042; a null part is formatted as the
                // text null.
                String puzzleId = String.format("%s%s%s", puzzleIdFamily, puzzleIdVariant, puzzleIdSerial);
                PuzzleIdsParserHandler.puzzleIds.add(puzzleId);
                // Resets to look for the next puzzle; with searchPuzzle set, startElement takes
                // the puzzle branch before the volume branch.
                searchVolume = true;
                searchPuzzle = true;
                inPuzzle = false;
                inHeader = false;
            }
        }

    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        super.characters(ch, start, length);
        if (inCharPuzzleIdSerial) {
            String content = new String(ch, start, length);
            // Text may arrive in several chunks, which are appended; a chunk holding any newline,
            // carriage return or tab is dropped whole, which removes indentation between tags.
            if (!(content.contains("\n") || content.contains("\r") || content.contains("\t"))) {
                characters = characters + content;
            }
        }
    }

    @Override
    public void startDocument() throws SAXException {
        super.startDocument();
        PuzzleIdsParserHandler.puzzleIds.clear();
        nextUpdateDate = "";
    }

    @Override
    public void endDocument() throws SAXException {
        super.endDocument();
    }
}
