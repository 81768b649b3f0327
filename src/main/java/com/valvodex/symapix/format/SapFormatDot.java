/*
 * Holds one dot read from the attributes of a dot element: its id, color index, x and y position,
 * and shift. Absent attributes leave the defaults in place, which are -1 for id and color and 0
 * for the rest. A non-numeric value makes Integer.parseInt throw NumberFormatException out of the
 * SAX callback.
 */
package com.valvodex.symapix.format;

import com.valvodex.generic.format.GenFormatObject;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class SapFormatDot extends GenFormatObject {
    /**
     * Named shift values; the parsed shift is stored as given and is not compared against these
     * four.
     */
    public static int DotShiftCenter = 0;
    public static int DotShiftRight = 1;
    public static int DotShiftBottom = 2;        // 偏向下
    public static int DotShiftBottomRight = 3;
    private Integer dotId = -1;
    private int colorId = -1;
    private int x = 0;
    private int y = 0;
    private int shift;

    @Override
    public void startElement(String uri, String localName, String qName,
                             Attributes attributes) throws SAXException {
        super.startElement(uri, localName, qName, attributes);

        // Attributes are read only from the dot tag itself; other elements passed in are left to
        // the superclass.
        if (qName.equalsIgnoreCase("dot")) {
            String value = attributes.getValue("id");
            if (value != null) {
                dotId = Integer.parseInt(value);
            }

            value = attributes.getValue("color");
            if (value != null) {
                this.colorId = Integer.parseInt(value);
            }

            value = attributes.getValue("x");
            if (value != null) {
                this.x = Integer.parseInt(value);
            }

            value = attributes.getValue("y");
            if (value != null) {
                this.y = Integer.parseInt(value);
            }

            value = attributes.getValue("shift");
            if (value != null) {
                this.shift = Integer.parseInt(value);
            }
        }
    }

    public boolean isEqual(SapFormatDot inRight) {
        if (inRight == null)
            return false;
        // Identity is the id alone, so dots with the same id but different color or position count
        // as equal; equals compares boxed values, so large ids still match.
        return this.dotId.equals(inRight.dotId);
    }

    public int getColor() {
        return colorId;
    }

    public Integer getDotId() {
        return dotId;
    }

    public int getShift() {
        return shift;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }
}
