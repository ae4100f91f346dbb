package com.DraroRa.Common;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public final class XMLParserHelpers {
    private XMLParserHelpers() {
    }

    /** The first element below root (document order) with that tag name, or null. */
    public static Element getFirstElementWithTag(Element root, String tag) {
        NodeList found = root.getElementsByTagName(tag);
        return found.getLength() == 0 ? null : (Element) found.item(0);
    }
}
