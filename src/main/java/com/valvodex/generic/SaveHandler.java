/*
 * Pulls summary values from a save document's header: the total time and last-save attributes of
 * time, the solved attribute of flags, and whether an empty element appears after the data start
 * tag. The flags searchHeader, then inHeader, then startData advance in that order as the matching
 * tags arrive. startDocument resets the shared static results before each parse.
 */
package com.valvodex.generic;

import java.util.Objects;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

class SaveHandler extends DefaultHandler implements GenXmlParser.SaveData {

    /**
     * These fields are static, so every instance shares the last parsed values; startDocument
     * resets them.
     */
    private static String solved = "";
    private static String timeTotal = "0";
    private static Boolean empty = false;
    private static String lastSave = "";
    private Boolean inHeader = false;
    private Boolean searchHeader = true;
    private Boolean startData = false;

    /**
     * Returns "N" once an empty element was seen after data, and "Y" otherwise.
     */
    public String getEmpty() {
        if (empty) {
            return "N"; } else {
            return "Y";
        }
    }

    public String getLastSaveDate() { return lastSave; }

    public String getSolved() {
        return solved;
    }

    public String getTimeTotal() {
        return timeTotal;
    }

    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {

        super.startElement(uri, localName, qName, attributes);

        // startData stays true until an empty element appears or the document ends, so any later
        // empty element counts, not only the first child of data.
        if (startData && qName.equalsIgnoreCase("empty")) {
            empty = true;
            startData = false;
        }

        if (inHeader) {
            if (qName.equalsIgnoreCase("time")) {
                // A missing total falls back to "0" and a missing lastSave falls back to "".
                timeTotal = Objects.requireNonNullElse(attributes.getValue("total"), "0");
                lastSave = Objects.requireNonNullElse(attributes.getValue("lastSave"), "");
            } else if (qName.equalsIgnoreCase("flags")) {
                solved = Objects.requireNonNullElse(attributes.getValue("solved"), "false");
            } else if (qName.equalsIgnoreCase("data")) {
                // The data tag ends header reading, so time or flags elements after it are
                // ignored.
                startData = true;
                inHeader = false;
            }
        }
        // This runs after the inHeader block, so the header tag itself is never treated as a time,
        // flags or data element.
        if (searchHeader) {
            if (qName.equalsIgnoreCase("header")) {
                inHeader = true;
                searchHeader = false;
            }
        }

    }

    public void endElement(String uri, String localName, String qName) throws SAXException {

        super.endElement(uri, localName, qName);

    }

    public void characters(char[] ch, int start, int length) throws SAXException {

        super.characters(ch, start, length);

    }

    public void startDocument() throws SAXException
    {
        super.startDocument();
        // This clears values left by an earlier parse, because the fields are shared by all
        // instances.
        empty = false;
        timeTotal = "0";
        solved = "";
        lastSave = "";
    }

    public void endDocument() throws SAXException
    {
        super.endDocument();
        // This stops the empty check from carrying over into the next document.
        startData = false;
    }

}
