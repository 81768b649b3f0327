/*
 * Records, for each spzcaf:puzzle element, a mask at its start and an id at its end, so puzzleIds
 * and puzzleMasks grow in step and index i of both describes the same puzzle. The id's parts come
 * from the header's code attributes and the text of serialNumber, and are reset at each puzzle
 * start. Elements are matched by qualified name, ignoring case. nextUpdateDate stays empty unless
 * a volume element carries the attribute.
 */
package com.valvodex.generic;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import java.util.ArrayList;

/**
 * SAX handler of a volume file: its puzzles' ids and masks and its next update date. An id is
 * family, variant and serial joined (as PuzzleIdsParserHandler builds it); a puzzle without a mask
 * attribute is for phones and tablets.
 */
class VolumeParserHandler extends DefaultHandler implements GenXmlParser.VolumeData {
    private final ArrayList<String> puzzleIds = new ArrayList<>();
    private final ArrayList<Integer> puzzleMasks = new ArrayList<>();
    private String nextUpdateDate = "";

    private boolean inHeader = false;
    private boolean inSerial = false;
    private String family = "";
    private String variant = "";
    private final StringBuilder serial = new StringBuilder();

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        super.startElement(uri, localName, qName, attributes);
        if (qName.equalsIgnoreCase("volume")) {
            String date = attributes.getValue("nextUpdateDate");
            if (date != null) {
                nextUpdateDate = date;
            }
        } else if (qName.equalsIgnoreCase("spzcaf:puzzle")) {
            String mask = attributes.getValue("mask");
            // A mask that is not an integer throws NumberFormatException out of the parse.
            puzzleMasks.add(mask == null ? GenVolumesManager.PHONE_MASK | GenVolumesManager.TABLET_MASK : Integer.parseInt(mask.trim()));
            family = "";
            variant = "";
            serial.setLength(0);
        } else if (qName.equalsIgnoreCase("header")) {
            inHeader = true;
        } else if (inHeader && qName.equalsIgnoreCase("code")) {
            // A missing attribute gives null, which String.format later writes as "null".
            family = attributes.getValue("family");
            variant = attributes.getValue("variant");
        } else if (inHeader && qName.equalsIgnoreCase("serialNumber")) {
            inSerial = true;
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        super.endElement(uri, localName, qName);
        if (qName.equalsIgnoreCase("serialNumber")) {
            inSerial = false;
        } else if (qName.equalsIgnoreCase("header")) {
            inHeader = false;
        } else if (qName.equalsIgnoreCase("spzcaf:puzzle")) {
            // For example, family "AB", variant "C" and serial text " 012 " give "ABC012".
            puzzleIds.add(String.format("%s%s%s", family, variant, serial.toString().trim()));
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        super.characters(ch, start, length);
        if (inSerial) {
            // Text can arrive in several chunks, so it is appended rather than replaced.
            serial.append(ch, start, length);
        }
    }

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
