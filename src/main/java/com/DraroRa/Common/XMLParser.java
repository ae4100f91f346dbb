package com.DraroRa.Common;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

/** Collects a document chunk by chunk and parses it (without namespaces or DTDs) at the end. */
public class XMLParser {
    private final ByteArrayOutputStream mBuffer = new ByteArrayOutputStream();

    /** False (chunk rejected) when length does not fit the chunk. */
    public boolean parseChunk(byte[] chunk, long length) {
        if (chunk == null || length < 0 || length > chunk.length) {
            return false;
        }
        mBuffer.write(chunk, 0, (int) length);
        return true;
    }

    /** The document, or null when what was collected is not well-formed XML. */
    public Document parseEndOfDocument() {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            DocumentBuilder builder = factory.newDocumentBuilder();
            builder.setErrorHandler(new DefaultHandler());
            builder.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
            return builder.parse(new ByteArrayInputStream(mBuffer.toByteArray()));
        } catch (Exception e) {
            Log.error("XMLParser: malformed document: " + e.getMessage());
            return null;
        }
    }
}
