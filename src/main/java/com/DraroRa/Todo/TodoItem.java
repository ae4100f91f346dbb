/*
 * Turns one DOM item element into an immutable value, reading every attribute once in the
 * constructor. Absent strings stay null, absent or malformed numbers become 0, and booleans are
 * true only for the text "true" in any case. The element's direct text becomes the value, and the
 * whole element, children included, is kept serialized as the payload. The public static helpers
 * attribute and ownText hold no state, so other parsers can share them.
 */
package com.DraroRa.Todo;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.StringWriter;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

/**
 * One item of the todo list, read from its {@code <item>} element:
 * {@code <item action="SET" type="SPHS" key="k" title="t" priority="1" sequence="2" url="u"
 * incremental="false" multimedia="false" full="false" anonymous="false" removed="false">value</item>}.
 * The value is the item's own text; {@code removed="true"} marks an item the server took back.
 */
public class TodoItem {
    private final String mAction;
    private final String mType;
    private final String mKey;
    private final String mTitle;
    private final long mPriority;
    private final int mSequence;
    private final String mValue;
    private final String mURL;
    private final boolean mIncremental;
    private final boolean mMultimediaEnabled;
    private final boolean mFull;
    private final boolean mAnonymous;
    private final boolean mRemoved;
    private final String mPayload;

    /**
     * The element is only read here and no reference to it is kept, so later changes to the DOM
     * don't reach the item.
     */
    public TodoItem(Element item) {
        mAction = attribute(item, "action");
        mType = attribute(item, "type");
        mKey = attribute(item, "key");
        mTitle = attribute(item, "title");
        mPriority = parseLong(attribute(item, "priority"));
        // The parsed long is narrowed to int; for example sequence="7" gives 7, and a missing or
        // non-numeric value gives 0.
        mSequence = (int) parseLong(attribute(item, "sequence"));
        mURL = attribute(item, "url");
        // Boolean.parseBoolean is true only for "true" ignoring case, so a missing attribute,
        // "yes" or "1" all read as false.
        mIncremental = Boolean.parseBoolean(attribute(item, "incremental"));
        mMultimediaEnabled = Boolean.parseBoolean(attribute(item, "multimedia"));
        mFull = Boolean.parseBoolean(attribute(item, "full"));
        mAnonymous = Boolean.parseBoolean(attribute(item, "anonymous"));
        mRemoved = Boolean.parseBoolean(attribute(item, "removed"));
        mValue = ownText(item);
        mPayload = serialize(item);
    }

    /** The attribute's value, or null when the element lacks it. */
    public static String attribute(Element element, String name) {
        // getAttribute returns an empty string for an absent attribute, so hasAttribute is checked
        // first to keep absent (null) apart from present but empty ("").
        return element.hasAttribute(name) ? element.getAttribute(name) : null;
    }

    /** The element's own text and CDATA children, trimmed; null if there are none. */
    public static String ownText(Element element) {
        StringBuilder text = new StringBuilder();
        // Only direct children are visited, so text inside nested elements is skipped; for example
        // "  a<b>x</b>c " collects "  a" and "c ", giving "ac" after the trim.
        for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE) {
                text.append(n.getNodeValue());
            }
        }
        String value = text.toString().trim();
        // Whitespace-only text also counts as none and gives null.
        return value.isEmpty() ? null : value;
    }

    private static long parseLong(String value) {
        try {
            // The value is trimmed before parsing, so " 12 " gives 12, while "1.5" or "abc" throw
            // NumberFormatException and fall back to 0.
            return value == null ? 0 : Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * A fresh identity Transformer writes the element with all its attributes and children,
     * without the XML declaration, so the payload starts at the item tag. Any
     * TransformerException, including a configuration failure, gives an empty string instead of
     * failing the constructor.
     */
    private static String serialize(Element element) {
        try {
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            StringWriter writer = new StringWriter();
            transformer.transform(new DOMSource(element), new StreamResult(writer));
            return writer.toString();
        } catch (TransformerException e) {
            return "";
        }
    }

    public String getActionString() {
        return mAction;
    }

    public String getTypeString() {
        return mType;
    }

    public String getAction() {
        return mAction;
    }

    public String getType() {
        return mType;
    }

    public String getKey() {
        return mKey;
    }

    public String getTitle() {
        return mTitle;
    }

    public long getPriority() {
        return mPriority;
    }

    public int getSequence() {
        return mSequence;
    }

    public String getValue() {
        return mValue;
    }

    public String getURL() {
        return mURL;
    }

    public boolean isIncremental() {
        return mIncremental;
    }

    public boolean isMultimediaEnabled() {
        return mMultimediaEnabled;
    }

    public boolean isFull() {
        return mFull;
    }

    public boolean isAnonymous() {
        return mAnonymous;
    }

    public boolean isRemoved() {
        return mRemoved;
    }

    /** The item's XML, as the server sent it. */
    public String getPayload() {
        return mPayload;
    }
}
