package com.DraroRa.Common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.w3c.dom.Document;

@RunWith(RobolectricTestRunner.class)
public class XMLParserTest {
    @Test
    public void documentIsBuiltAcrossChunksAndMalformedBodyGivesNull() {
        XMLParser parser = new XMLParser();
        byte[] xml = "<r><a><status>SUCCESS</status></a></r>".getBytes();
        parser.parseChunk(xml, 10);
        parser.parseChunk(Arrays.copyOfRange(xml, 10, xml.length), xml.length - 10);
        Document doc = parser.parseEndOfDocument();
        assertEquals("SUCCESS", XMLParserHelpers.getFirstElementWithTag(doc.getDocumentElement(), "status").getTextContent());
        assertNull(XMLParserHelpers.getFirstElementWithTag(doc.getDocumentElement(), "next_pull_time"));

        XMLParser broken = new XMLParser();
        assertFalse(broken.parseChunk(xml, xml.length + 1));
        broken.parseChunk(xml, 12);
        assertNull(broken.parseEndOfDocument());
    }
}
