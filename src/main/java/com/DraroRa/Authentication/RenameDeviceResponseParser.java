/*
 * Buffers an XML rename answer chunk by chunk through XMLParser, then at the end turns it into a
 * RenameDeviceResponse that holds either the new name or an error kind. WebResponseParser drives
 * the calls, so internalEndParse runs only when no chunk failed.
 */
package com.DraroRa.Authentication;

import com.DraroRa.Common.ParseError;
import com.DraroRa.Common.WebResponseParser;
import com.DraroRa.Common.XMLParser;
import com.DraroRa.Common.XMLParserHelpers;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Reads {@code <response><deviceName>..</deviceName></response>}, or an error
 * {@code <response><error><type>AlreadyUsed|InvalidInput|..</type></error></response>}.
 */
public class RenameDeviceResponseParser extends WebResponseParser<RenameDeviceResponse> {
    private final XMLParser mParser = new XMLParser();
    /**
     * Null until internalEndParse finishes, and it stays null when the body is malformed.
     */
    private RenameDeviceResponse mResponse;

    public RenameDeviceResponseParser() {
        super(RenameDeviceResponseParser.class.getName());
    }

    @Override
    public RenameDeviceResponse getParsedResponse() {
        return mResponse;
    }

    @Override
    protected void internalParseBodyChunk(byte[] body, long length) {
        // A false result means a chunk whose length did not fit. Once this error is set, the base
        // class passes no further chunks and does not call the end step.
        if (!mParser.parseChunk(body, length)) {
            setParseError(ParseError.ParseErrorMalformedBody);
        }
    }

    @Override
    protected void internalEndParse() {
        Document document = mParser.parseEndOfDocument();
        if (document == null) {
            setParseError(ParseError.ParseErrorMalformedBody);
            return;
        }
        Element root = document.getDocumentElement();
        Element error = XMLParserHelpers.getFirstElementWithTag(root, "error");
        Element name = XMLParserHelpers.getFirstElementWithTag(root, "deviceName");
        // Success needs a deviceName element and no error element anywhere in the document, so an
        // answer that carries both counts as an error. The name text is kept untrimmed.
        if (error == null && name != null) {
            mResponse = new RenameDeviceResponse(name.getTextContent(), null);
            return;
        }
        Element type = error == null ? null : XMLParserHelpers.getFirstElementWithTag(error, "type");
        String typeText = type == null ? "" : type.getTextContent().trim();
        // A missing error element, a missing type element or any other type text stays
        // Unrecognized. For example, <type> AlreadyUsed </type> trims to AlreadyUsed and maps to
        // AlreadyUsed.
        RenameDeviceErrorType errorType = RenameDeviceErrorType.RenameDeviceErrorTypeUnrecognized;
        if ("AlreadyUsed".equals(typeText)) {
            errorType = RenameDeviceErrorType.RenameDeviceErrorTypeAlreadyUsed;
        } else if ("InvalidInput".equals(typeText)) {
            errorType = RenameDeviceErrorType.RenameDeviceErrorTypeInvalidInput;
        }
        mResponse = new RenameDeviceResponse(null, new RenameDeviceError(errorType));
    }
}
