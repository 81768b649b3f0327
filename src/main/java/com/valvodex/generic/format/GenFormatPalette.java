package com.valvodex.generic.format;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * The colours of a puzzle: one child element per colour, whose rgb attribute holds its hex RGB
 * value (e.g. &lt;color rgb="FF8800"/&gt;).
 */
public class GenFormatPalette extends GenFormatObject {
    /**
     * Colours are kept in element order. Duplicates are kept.
     */
    private final ArrayList<Integer> colors = new ArrayList<>();

    @Override
    public void startParse(Attributes attributes) {
        super.startParse(attributes);
        // Clears the colours so a reused palette starts empty.
        colors.clear();
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        // Child elements without an rgb attribute are ignored.
        String rgb = attributes.getValue("rgb");
        if (rgb != null) {
            // A leading "#" is allowed, so "#FF8800" and "FF8800" both give 0xFF8800. Eight digits
            // above 7FFFFFFF overflow int and throw NumberFormatException.
            colors.add(Integer.parseInt(rgb.replace("#", ""), 16));
        }
    }

    public ArrayList<Integer> getColors() {
        return colors;
    }
}
