package com.DraroRa.Identity.Common;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Helpers for reading the elements of a parsed XML response.
 */
public final class XMLParserHelpers
{
    private XMLParserHelpers()
    {
    }

    /**
     * Returns the first descendant of parent with the given tag, or null if it has none.
     */
    public static Element getFirstElementWithTag(Element parent, String tag)
    {
        NodeList elements = parent.getElementsByTagName(tag);
        return elements.getLength() > 0 ? (Element) elements.item(0) : null;
    }

    /**
     * Returns the text of the element, or null for a missing (null) element.
     */
    public static String getTextContent(Element element)
    {
        return element == null ? null : element.getTextContent();
    }
}
