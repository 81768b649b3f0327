/*
 * Turns the integer text of a grid element into rows of cells. characters() buffers text, and each
 * endElement and the final endParse split the buffer into rows and empty it. startParse clears
 * both the rows and the buffer, so a reused instance starts fresh.
 */
package com.valvodex.generic.format;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * A grid of integers: one row per text line (or per child element), cells separated by white
 * space.
 */
public class GenFormatGrid extends GenFormatObject {
    private final ArrayList<ArrayList<Integer>> rows = new ArrayList<>();
    private final StringBuilder text = new StringBuilder();

    @Override
    public void startParse(Attributes attributes) {
        super.startParse(attributes);
        rows.clear();
        text.setLength(0);
    }

    @Override
    public void endParse() {
        addRows();
        super.endParse();
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        addRows();
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        text.append(ch, start, length);
    }

    /**
     * Splits the buffer on newlines, trims each line and skips blank ones, then parses the cells,
     * which are separated by white space. For example, the lines " 1 2", "" and "3 4 " give the
     * rows [1, 2] and [3, 4]. A cell that is not an integer throws NumberFormatException.
     */
    private void addRows() {
        for (String line : text.toString().split("\n")) {
            String trimmed = line.trim();
            if (trimmed.isEmpty()) continue;
            ArrayList<Integer> row = new ArrayList<>();
            for (String cell : trimmed.split("\\s+")) {
                row.add(Integer.parseInt(cell));
            }
            rows.add(row);
        }
        text.setLength(0);
    }

    public ArrayList<ArrayList<Integer>> getRows() {
        return rows;
    }
}
