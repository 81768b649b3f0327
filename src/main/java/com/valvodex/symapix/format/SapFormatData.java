/*
 * Collects a puzzle description from SAX callbacks into three parts: a solution grid, a color
 * palette and a list of dots. Each callback is routed by element name to whichever part is open. A
 * dot element opens a SapFormatDot that is filed into the list on its closing tag. Solution and
 * palette open a child parser, and that parser's getIsParsing flag routes nested elements to it
 * until its own end tag. startDocument must run first, since it creates the containers the other
 * callbacks use.
 */
package com.valvodex.symapix.format;

import com.valvodex.generic.format.GenFormatData;
import com.valvodex.generic.format.GenFormatGrid;
import com.valvodex.generic.format.GenFormatPalette;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class SapFormatData extends GenFormatData {
    private GenFormatGrid solution;
    private GenFormatPalette  palette;
    private ArrayList<SapFormatDot> dots;


    /**
     * Dot currently being read; it is null between dot elements, which is how characters knows
     * whether to forward text to a dot.
     */
    private SapFormatDot dot = null;

    @Override
    public void startDocument() throws SAXException {
        super.startDocument();
        solution = new GenFormatGrid();
        dots = new ArrayList<SapFormatDot>();
        palette = new GenFormatPalette();
    }

    @Override
    public void startElement(String uri, String localName, String qName,
                             Attributes attributes) throws SAXException {
        super.startElement(uri, localName, qName, attributes);

        // 解析符号
        if (qName.equalsIgnoreCase("dot")) {
            // An open dot is reused rather than replaced, so a second start tag before the end tag
            // keeps the half-read object.
            if (dot == null) {
                dot = new SapFormatDot();

            }
            dot.startParse(attributes);
            dot.startElement(uri, localName, qName, attributes);
        }

        // 解析 solution
        else if (qName.equalsIgnoreCase("solution")) {
            solution.startParse(attributes);
        } else if (solution.getIsParsing()) {
            solution.startElement(uri, localName, qName, attributes);
        }

        // 解析 palette
        else if (qName.equalsIgnoreCase("palette")) {
            palette.startParse(attributes);
        } else if (palette.getIsParsing()) {
            palette.startElement(uri, localName, qName, attributes);
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName)
            throws SAXException {
        super.endElement(uri, localName, qName);

        // 解析符号
        if (qName.equalsIgnoreCase("dot")) {
            if (dot != null) {
                dot.endElement(uri, localName, qName);
                dot.endParse();
                dots.add(dot);
                // Clearing the reference makes the next dot tag build a new object; without it the
                // same instance would be reused and added to the list again.
                dot = null;
            }
        }

        // 解析 solution
        else if (qName.equalsIgnoreCase("solution")) {
            solution.endParse();
        } else if (solution.getIsParsing()) {
            solution.endElement(uri, localName, qName);
        }

        // 解析 palette
        else if (qName.equalsIgnoreCase("palette")) {
            palette.endParse();
        } else if (palette.getIsParsing()) {
            palette.endElement(uri, localName, qName);
        }
    }

    @Override
    public void characters(char[] ch, int start, int length)
            throws SAXException {
        super.characters(ch, start, length);

        // 解析 solution
        if (solution.getIsParsing()) {
            solution.characters(ch, start, length);
        }
        // 解析符号
        else if (dot != null) {
            dot.characters(ch, start, length);
        }
    }


    // 用于输出结果
    public ArrayList<Integer> getPalette() {
        return palette.getColors();
    }


    public ArrayList<SapFormatDot> getDots() {
        return dots;
    }

    public GenFormatGrid getSolution() {
        return solution;
    }
}
