package com.valvodex.generic.format;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler of a save file's common part: the solved flag of the header's flags element.
 */
public class GenFormatSave extends DefaultHandler {
    private boolean solved = false;

    @Override
    public void startDocument() throws SAXException {
        super.startDocument();
        // Resets the flag so a reused handler never reports the previous file as solved.
        solved = false;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        super.startElement(uri, localName, qName, attributes);
        // Matches a flags element anywhere and in any letter case. A later one overrides an
        // earlier one.
        if (qName.equalsIgnoreCase("flags")) {
            // A missing or non-"true" attribute gives false.
            solved = Boolean.parseBoolean(attributes.getValue("solved"));
        }
    }

    public boolean isSolved() {
        return solved;
    }
}
