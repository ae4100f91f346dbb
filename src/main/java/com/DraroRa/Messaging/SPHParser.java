/*
 * Turns schedule XML into an SPHSchedule by parsing the whole text in one chunk, checking the root
 * element, and then reading each phone_home entry. A bad entry is skipped and only sets the error,
 * so later entries are still added.
 */
package com.DraroRa.Messaging;

import com.DraroRa.Common.XMLParser;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.nio.charset.StandardCharsets;

/**
 * Reads a scheduled phone home schedule:
 * {@code <sph_schedule><phone_home time="1790000000"/><phone_home time="1790000000" interval="86400"/></sph_schedule>}
 * (epoch seconds; an interval in seconds makes the entry repeat). Errors are reported by
 * getParseError(), never thrown.
 */
public class SPHParser {
    /**
     * Holds the result of the most recent parse only; parse resets it on entry.
     */
    private SPHParserError mError = SPHParserError.SPHParserErrorNone;

    public SPHSchedule parse(String xml) {
        mError = SPHParserError.SPHParserErrorNone;
        SPHSchedule schedule = new SPHSchedule();
        XMLParser parser = new XMLParser();
        byte[] bytes = xml.getBytes(StandardCharsets.UTF_8);
        // The whole text is fed as one chunk before parseEndOfDocument is asked for the tree.
        parser.parseChunk(bytes, bytes.length);
        Document document = parser.parseEndOfDocument();
        if (document == null) {
            mError = SPHParserError.SPHParserErrorMalformedXML;
            return schedule;
        }
        Element root = document.getDocumentElement();
        if (!"sph_schedule".equals(root.getTagName())) {
            mError = SPHParserError.SPHParserErrorNotASchedule;
            return schedule;
        }
        // getElementsByTagName matches phone_home elements at any depth under the root.
        NodeList entries = root.getElementsByTagName("phone_home");
        for (int i = 0; i < entries.getLength(); i++) {
            Element entry = (Element) entries.item(i);
            try {
                // A missing time attribute reads as "", which fails parsing and is reported as a
                // bad time. A missing interval gives 0, so the entry is one single time.
                long time = Long.parseLong(entry.getAttribute("time").trim());
                String interval = entry.getAttribute("interval").trim();
                long every = interval.isEmpty() ? 0 : Long.parseLong(interval);
                if (time <= 0 || every < 0) {
                    throw new NumberFormatException();
                }
                schedule.add(time, every);
            } catch (NumberFormatException e) {
                mError = SPHParserError.SPHParserErrorBadTime;
            }
        }
        return schedule;
    }

    public SPHParserError getParseError() {
        return mError;
    }
}
