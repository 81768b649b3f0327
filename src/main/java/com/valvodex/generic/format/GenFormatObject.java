package com.valvodex.generic.format;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * A part of a puzzle or save file that its owner's SAX handler feeds between startParse and
 * endParse.
 */
public class GenFormatObject extends DefaultHandler {
    /**
     * Set between startParse and endParse. Subclasses that override either method must call super,
     * or this flag goes stale.
     */
    private boolean isParsing = false;

    public void startParse(Attributes attributes) {
        isParsing = true;
    }

    public void endParse() {
        isParsing = false;
    }

    public boolean getIsParsing() {
        return isParsing;
    }
}
