/*
 * Reads the streamed XML reply to a remove request and reduces it to either success or an
 * unrecognized error. Chunks go to one XMLParser, and internalEndParse turns the completed
 * document into a RemoveTodoItemResponse that getParsedResponse returns. Before that, or when no
 * document could be built, getParsedResponse returns null.
 */
package com.DraroRa.Todo;

import com.DraroRa.Common.Log;
import com.DraroRa.Common.ParseError;
import com.DraroRa.Common.WebResponseParser;
import com.DraroRa.Common.XMLParser;
import com.DraroRa.Common.XMLParserHelpers;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class RemoveTodoItemResponseParser extends WebResponseParser<RemoveTodoItemResponse> {
    private final XMLParser mParser = new XMLParser();
    private RemoveTodoItemResponse mResponse;

    public RemoveTodoItemResponseParser() {
        super(RemoveTodoItemResponseParser.class.getName());
    }

    @Override
    public RemoveTodoItemResponse getParsedResponse() {
        return mResponse;
    }

    @Override
    protected void internalEndParse() {
        Document document = mParser.parseEndOfDocument();
        if (document == null) {
            setParseError(ParseError.ParseErrorMalformedBody);
        } else {
            boolean successful = false;
            final Element responseElement = document.getDocumentElement();
            if (responseElement != null && !"error".equals(responseElement.getTagName())) {
                Element status = XMLParserHelpers.getFirstElementWithTag(
                    responseElement, "status");
                // The text must equal SUCCESS exactly, so "success", a padded " SUCCESS " or a
                // missing status element all fall through to the error branch.
                if (status != null && "SUCCESS".equals(status.getTextContent())) {
                    successful = true;
                }
            }

            // Get error type
            if (!successful) {
                // Every non-success reply is logged and mapped to the same unrecognized error
                // type, whether or not the root was an error element.
                Log.info("%s: endParse: received an error response from the server.",
                        getParserName());
                RemoveTodoItemError error = new RemoveTodoItemError(
                    RemoveTodoItemErrorType.RemoveTodoItemErrorTypeUnrecognized);
                mResponse = new RemoveTodoItemResponse(error);
            } else {
                // A null error is how success is signalled.
                mResponse = new RemoveTodoItemResponse(null);
            }
        }
    }

    @Override
    protected void internalParseBodyChunk(byte [] body, long bodyLength) {
        // A false return marks the body malformed, and no response is built from this chunk.
        if (!mParser.parseChunk(body, bodyLength)) {
            setParseError(ParseError.ParseErrorMalformedBody);
        }
    }
}
