/*
 * Collects the text inside a puzzleprogress element, matched case-insensitively, during a SAX
 * parse and returns it as an integer. Text split over several characters callbacks is joined, and
 * startDocument clears it so each parse starts fresh.
 */
package com.valvodex.symapix;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

class solutionParserHandler extends DefaultHandler
{
    /**
     * Set to true after any end tag and false after any start tag. Text that follows a closed
     * child element is skipped, even inside puzzleprogress.
     */
    private boolean endFlag = true;
    
	private boolean inProgress = false;
    /**
     * Static, so all instances and getProgress share one value, and the most recent parse decides
     * the result.
     */
    private static String progress = "";
    
    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
    {
        super.startElement(uri, localName, qName, attributes);

        if (qName.equalsIgnoreCase("puzzleprogress"))
        {
            inProgress = true;
        }
        endFlag = false;
    }
    
    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException
    {
        super.endElement(uri, localName, qName);
        
        endFlag = true;
        
        if (qName.equalsIgnoreCase("puzzleprogress"))
        {
            inProgress = false;
        }
    }
    
    
    @Override
    public void characters(char[] ch, int start, int length) throws SAXException
    {
        super.characters(ch, start, length);
        
        if(endFlag)
        {
            return;
        }
        
        if(inProgress)
        {
            String temp = new String(ch, start, length);
            
            progress += temp;            
        }
    }
    
    /**
     * Returns -1 when no text was collected; otherwise it parses the text, so "75" gives 75.
     */
    public static int getProgress()
    {
        if (progress.isEmpty())
            return -1;
        return Integer.parseInt(progress);
    }
    
    @Override
    public void startDocument() throws SAXException
    {
        super.startDocument();
        progress = "";
    }
    
    @Override
    public void endDocument() throws SAXException
    {
        super.endDocument();
    }
}
