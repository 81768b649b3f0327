/*
 * Reads a saved game through SAX callbacks into two integer lists, solution and marks, plus a
 * progress flag. SAX may split one text node into several chunks, so text inside a solution or
 * marks element is gathered across characters calls in a StringBuilder. Only at the closing tag is
 * that text split on spaces and parsed. startDocument must run first to create the lists and reset
 * progress to 0.
 */
package com.valvodex.symapix.format;

import com.valvodex.generic.format.GenFormatSave;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class SapFormatSave extends GenFormatSave {
    private ArrayList<Integer> solution;
    private ArrayList<Integer> marks;
    private int puzzleProgress;

    private StringBuilder solutionBuilder;
    private StringBuilder marksBuilder;
    private boolean parseSolution = false;
    private boolean parseMarks = false;

    @Override
    public void startDocument() throws SAXException {
        super.startDocument();

        solution = new ArrayList<Integer>();
        marks = new ArrayList<Integer>();
        puzzleProgress = 0;
    }

    @Override
    public void startElement(String uri, String localName, String qName,
                             Attributes attributes) throws SAXException {
        super.startElement(uri, localName, qName, attributes);

        if (qName.equalsIgnoreCase("puzzleProgress")) {
            // Only the presence of this tag matters: its content is ignored and progress becomes
            // 1.
            puzzleProgress = 1;
        } else if (qName.equalsIgnoreCase("solution")) {
            parseSolution = true;
            this.solutionBuilder = new StringBuilder();
        } else if (qName.equalsIgnoreCase("marks")) {
            parseMarks = true;
            this.marksBuilder = new StringBuilder();
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName)
            throws SAXException {
        super.endElement(uri, localName, qName);

        if (qName.equalsIgnoreCase("solution")) {
            parseSolution = false;
            // With limit 0, a leading space yields a leading empty string and doubled spaces yield
            // empty strings in between; the length test skips them. Example: cleaned text " 1 2 3"
            // splits to "", "1", "2", "3" and gives [1, 2, 3].
            String[] tmpstrs = solutionBuilder.toString().split(" ", 0);

            for (String tmpstr : tmpstrs) {
                if (tmpstr.length() > 0) {
                    solution.add(Integer.parseInt(tmpstr));
                }
            }
        } else if (qName.equalsIgnoreCase("marks")) {
            parseMarks = false;
            String[] tmpstrs = marksBuilder.toString().split(" ", 0);

            for (String tmpstr : tmpstrs) {
                if (tmpstr.length() > 0) {
                    marks.add(Integer.parseInt(tmpstr));
                }
            }
        }
    }

    @Override
    public void characters(char[] ch, int start, int length)
            throws SAXException {
        super.characters(ch, start, length);

        // solution
        if (parseSolution) {
            String data = new String(ch, start, length);

            // The '>' characters are removed first. Each newline plus its following tabs becomes
            // one space so that values on separate rows stay apart, and any tabs left after that
            // are dropped. For example, "1 2", newline, tab, "3" becomes "1 2 3".
            data = data.replaceAll(">", "");
            data = data.replaceAll("\\n[\\t]*", " ");
            data = data.replaceAll("[\\t]+", "");

            solutionBuilder.append(data);
        }
        // marks
        else if (parseMarks) {
            // Same cleanup as for solution; taking the substring of the whole buffer yields the
            // same chunk as reading start and length directly.
            String data = new String(ch);
            data = data.substring(start, start + length);

            data = data.replaceAll(">", "");
            data = data.replaceAll("\\n[\\t]*", " ");
            data = data.replaceAll("[\\t]+", "");
            marksBuilder.append(data);
        }
    }

    public ArrayList<Integer> getMarks() {
        return marks;
    }

    public int getPuzzleProgress() {
        return puzzleProgress;
    }

    public ArrayList<Integer> getSolution() {
        return solution;
    }

    /**
     * Lets the caller replace the flag read from the file, for example before writing progress
     * back out.
     */
    public void setPuzzleProgress(int value) {
        this.puzzleProgress = value;
    }
}
