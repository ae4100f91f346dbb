package com.DraroRa.Todo;

import com.DraroRa.Common.ParseError;
import com.DraroRa.Common.WebResponseParser;
import com.DraroRa.Common.XMLParser;
import com.DraroRa.Common.XMLParserHelpers;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class GetTodoItemsResponseParser extends WebResponseParser<GetTodoItemsResponse> {
    /**
     * Shared by every instance and used when no collection is given, so the item loop never
     * dereferences null; items parsed without a collection pile up here.
     */
    private static final TodoItemCollection NULL_COLLECTION = new TodoItemCollection();
    private final XMLParser mParser = new XMLParser();
    private GetTodoItemsResponse mResponse;
    /**
     * Items are only appended, never cleared, so reusing one collection across parses keeps the
     * earlier items.
     */
    private TodoItemCollection mCollection;

    public GetTodoItemsResponseParser(TodoItemCollection collection) {
        super(GetTodoItemsResponseParser.class.getName());
        setTodoItemCollection(collection);
    }

    @Override
    public GetTodoItemsResponse getParsedResponse() {
        return mResponse;
    }

    @Override
    protected void internalEndParse() {
        Document document = mParser.parseEndOfDocument();
        if (document == null) {
            setParseError(ParseError.ParseErrorMalformedBody);
        } else {
            NodeList items = document.getElementsByTagName("item");

            // Items are added before the root is checked, so they reach the collection even when
            // the reply turns out to be an error.
            for (int i = 0; i < items.getLength(); i++) {
                Element item = (Element) items.item(i);
                mCollection.add(new TodoItem(item));
            }

            // Get error type
            GetTodoItemsError error = null;
            final Element responseElement = document.getDocumentElement();
            // Only the root tag is compared; an error root yields the unrecognized error type
            // whatever its content.
            if (responseElement != null && "error".equals(responseElement.getTagName())) {
                error = new GetTodoItemsError(
                    GetTodoItemsErrorType.GetTodoItemsErrorTypeUnrecognized);
            }

            if (error != null) {
                mResponse = new GetTodoItemsResponse(null, error);
            } else {
                String nextPullTime = null;
                // A root such as response containing next_pull_time with text X gives a response
                // carrying "X"; without that element the response carries null.
                Element nextPullElement = XMLParserHelpers.getFirstElementWithTag(
                    document.getDocumentElement(), "next_pull_time");
                if (nextPullElement != null) {
                    nextPullTime = nextPullElement.getTextContent();
                }
                mResponse = new GetTodoItemsResponse(nextPullTime, null);
            }
        }
    }

    @Override
    protected void internalParseBodyChunk(byte[] body, long bodyLength) {
        // A false return marks the body malformed; the chunk is not retried here.
        if (!mParser.parseChunk(body, bodyLength)) {
            setParseError(ParseError.ParseErrorMalformedBody);
        }
    }

    public void setTodoItemCollection(TodoItemCollection collection) {
        if (collection != null) {
            mCollection = collection;
        } else {
            mCollection = NULL_COLLECTION;
        }
    }

}
