/*
 * Reads width and height from numeric elements whose name attribute is width or height, matched
 * ignoring case. startDocument resets both to 0, so a reused handler keeps no earlier file's size
 * and a missing property reads as 0. A later matching element overwrites an earlier one.
 */
package com.valvodex.generic.format;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler of a puzzle file's common part: the board size from the header's numeric width and
 * height properties.
 */
public class GenFormatData extends DefaultHandler {
    private int width = 0;
    private int height = 0;

    @Override
    public void startDocument() throws SAXException {
        super.startDocument();
        width = 0;
        height = 0;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        super.startElement(uri, localName, qName, attributes);
        if (qName.equalsIgnoreCase("numeric")) {
            String name = attributes.getValue("name");
            String value = attributes.getValue("value");
            if ("width".equalsIgnoreCase(name) && value != null) {
                // Trimmed first; a non-integer value throws NumberFormatException and ends the
                // parse.
                width = Integer.parseInt(value.trim());
            } else if ("height".equalsIgnoreCase(name) && value != null) {
                height = Integer.parseInt(value.trim());
            }
        }
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
