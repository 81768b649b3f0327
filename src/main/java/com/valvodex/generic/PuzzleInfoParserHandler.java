/*
 * Reads puzzle metadata from a SAX event stream: the variant and model attributes of a code
 * element, the numeric width, height, difficulty and dots properties, and the text of the property
 * named "name". Boolean flags act as a nesting state machine. searchPuzzle gives way to inPuzzle,
 * then searchHeader gives way to inHeader, and inside that come inProperties and inPuzzleName. The
 * search flags are never set back to true, so only the first spzcaf:puzzle element and its first
 * header are read. Callers read the getters after parsing finishes.
 */
package com.valvodex.generic;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

class PuzzleInfoParserHandler extends DefaultHandler implements GenXmlParser.PuzzleInfoData {
    private String puzzleModel;
    private String puzzleVariant;
    private Boolean searchHeader = true;
    private Boolean searchPuzzle = true;
    private Boolean inPuzzle = false;
    private Boolean inHeader = false;
    private Boolean inProperties = false;
    private Boolean inPuzzleName = false;
    private String puzzleWidth = "";
    private String puzzleHeight = "";
    private String puzzleDifficulty = "";
    private String puzzleName = "";
    private String puzzleDots = "";
    private String characters = "";

    public String getPuzzleDifficulty() {
        return puzzleDifficulty;
    }

    public String getPuzzleDots() {
        return puzzleDots;
    }

    public String getPuzzleModel() {
        return puzzleModel;
    }

    public String getPuzzleName() {
        return puzzleName;
    }

    /**
     * In dot mode this returns only the dots value; otherwise width "15" and height "20" give
     * "15x20", and unset sizes give just "x".
     */
    public String getPuzzleSize() {
        if (GenericApplication.isDotAPix())
            return String.format("%s", getPuzzleDots());
        else
            return String.format("%sx%s", puzzleWidth, puzzleHeight);

    }

    public String getPuzzleVariant() { return puzzleVariant; }

    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        super.startElement(uri, localName, qName, attributes);
        // An element is examined only when every enclosing state flag is set, so tags outside the
        // first puzzle header never change any field.
        if (searchPuzzle) {
            if (qName.equalsIgnoreCase("spzcaf:puzzle")) {
                searchPuzzle = false;
                inPuzzle = true;
            }
        } else if (inPuzzle) {
            if (searchHeader) {
                if (qName.equalsIgnoreCase("header")) {
                    searchHeader = false;
                    inHeader = true;
                }
            } else if (inHeader) {
                // The code element is checked whether or not inProperties is set; a missing
                // variant or model attribute leaves the field null.
                if (qName.equalsIgnoreCase("code")) {
                    puzzleVariant = attributes.getValue("variant");
                    puzzleModel = attributes.getValue("model");
                }
                // The properties start tag only opens the state, so numeric and text elements
                // count only on later start tags.
                if (!inProperties) {
                    if (qName.equalsIgnoreCase("properties")) {
                        inProperties = true;
                    }
                } else {
                    // Property names match case-insensitively, and a repeated name overwrites the
                    // earlier value, so the last one wins.
                    if (qName.equalsIgnoreCase("numeric")) {
                        String name = attributes.getValue("name");
                        String value = attributes.getValue("value");
                        if (name.equalsIgnoreCase("width")) {
                            puzzleWidth = value;
                        }
                        if (name.equalsIgnoreCase("height")) {
                            puzzleHeight = value;
                        }
                        if (name.equalsIgnoreCase("difficulty")) {
                            puzzleDifficulty = value;
                        }
                        if (name.equalsIgnoreCase("dots")) {
                            puzzleDots = value;
                        }
                    }
                    // This opens name capture; characters() then appends text until the matching
                    // text end tag arrives.
                    if (qName.equalsIgnoreCase("text") && attributes.getValue("name").equalsIgnoreCase("name")) {
                        inPuzzleName = true;
                    }
                }
            }
        }
    }

    public void endElement(String uri, String localName, String qName) throws SAXException {
        super.endElement(uri, localName, qName);
        // The else-if chain checks the outermost open state first, so a closing tag only affects
        // the innermost state whose parent flags are still set.
        if (inPuzzle) {
            if (qName.equalsIgnoreCase("spzcaf:puzzle")) {
                inPuzzle = false;
            } else if (inHeader) {
                if (qName.equalsIgnoreCase("header")) {
                    inHeader = false;
                } else if (inProperties) {
                    if (qName.equalsIgnoreCase("properties")) {
                        inProperties = false;
                    } else if (inPuzzleName) {
                        if (qName.equalsIgnoreCase("text")) {
                            inPuzzleName = false;
                            // The collected text is moved into puzzleName and the buffer is
                            // cleared, so a later name element starts from empty.
                            puzzleName = characters;
                            characters = "";
                        }
                    }
                }
            }
        }
    }

    public void characters(char[] ch, int start, int length) throws SAXException {
        super.characters(ch, start, length);

        String val = new String(ch, start, length);

        // SAX may deliver one text node in several pieces, so each piece is appended rather than
        // assigned.
        if (inPuzzleName) {
            characters = characters + val;
        }
    }

    public void startDocument() throws SAXException
    {
        super.startDocument();
    }

    public void endDocument() throws SAXException
    {
        super.endDocument();
    }
}
