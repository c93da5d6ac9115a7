/*
 * Turns a cookies XML element into a list of Cookie objects, one for each child element, copying
 * the text of that child's first url and value elements.
 */
package com.DraroRa.Authentication;

import com.DraroRa.Identity.Common.XMLParserHelpers;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class CookieParser {
	
    /**
     * Standard Kindle cookie response:
     *  <cookies>
	 *		<cookie>
	 *			<url>https://www.example.com</url>
	 *			<value>ap_dv_deviceid=kindle-1&amp;ds=;path=/; domain=.example.com; secure; httponly; expires=???</value>
	 *		</cookie>
	 *	</cookies>
	 *
	 * @param cookiesNode
	 * @return the parsed cookies, empty if cookiesNode is null
     */
    public List<Cookie> parseStandardKindleCookieResponse(Element cookiesNode) {
    	List<Cookie> cookies = new ArrayList<Cookie>();
    	
    	// A null element returns the empty list created above rather than null.
    	if (null != cookiesNode) {
    		
    		NodeList cookieList = cookiesNode.getChildNodes();
    		for(int i = 0; i < cookieList.getLength(); i++) {
    			Node curNode = cookieList.item(i);
    			// Skips text, whitespace and comment children, so only element children become
    			// cookies.
    			if (Node.ELEMENT_NODE != curNode.getNodeType()) {
    				continue;
    			}
    			
    			Element cookieNode = (Element)curNode;
    			Element urlNode = XMLParserHelpers.getFirstElementWithTag(cookieNode, "url");
    			Element valueNode = XMLParserHelpers.getFirstElementWithTag(cookieNode, "value");
    			
    			String urlString = XMLParserHelpers.getTextContent(urlNode);
    			String valueString = XMLParserHelpers.getTextContent(valueNode);
    			
    			// One Cookie is added for each element child, without checking the child's tag
    			// name.
    			Cookie cookie = new Cookie();
    			cookie.setUrl(urlString);
    			cookie.setValue(valueString);
    			cookies.add(cookie);
    		}
    	}
    	
    	return cookies;
    }
}
