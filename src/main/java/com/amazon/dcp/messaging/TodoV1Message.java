package com.amazon.dcp.messaging;

import android.content.Intent;
import android.util.Log;

import com.DraroRa.Common.XMLParser;
import com.DraroRa.Common.XMLParserHelpers;
import com.DraroRa.Todo.TodoItem;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A todo item as a topic service receives it: the MESSAGE_ID and the item XML in MESSAGE_PAYLOAD
 * (see TodoItemIntentSender.sendHandleMessageIntent).
 */
public class TodoV1Message {
    private static final String TAG = TodoV1Message.class.getName();
    static final String EXTRA_MESSAGE_ID = "com.amazon.dcp.messaging.MESSAGE_ID";
    static final String EXTRA_MESSAGE_PAYLOAD = "com.amazon.dcp.messaging.MESSAGE_PAYLOAD";

    private final String mId;
    private final Element mItem;

    private TodoV1Message(String id, Element item) {
        mId = id;
        mItem = item;
    }

    /** Null when the intent lacks the id or payload, or the payload is not an item element. */
    public static TodoV1Message constructMessageFromIntent(Intent intent) {
        String id = intent.getStringExtra(EXTRA_MESSAGE_ID);
        byte[] payload = intent.getByteArrayExtra(EXTRA_MESSAGE_PAYLOAD);
        if (id == null || payload == null) {
            Log.e(TAG, "Intent lacks the message id or payload");
            return null;
        }
        XMLParser parser = new XMLParser();
        parser.parseChunk(payload, payload.length);
        Document document = parser.parseEndOfDocument();
        if (document == null || !"item".equals(document.getDocumentElement().getTagName())) {
            Log.e(TAG, "Payload is not a todo item");
            return null;
        }
        return new TodoV1Message(id, document.getDocumentElement());
    }

    public String getId() {
        return mId;
    }

    public String getTopic() {
        return MessagingContract.convertTypeActionToTopic(getAttribute("type"), getAttribute("action"));
    }

    /** The item's own text, e.g. an SPH schedule or a dynamic configuration. */
    public String getTextValue() {
        return TodoItem.ownText(mItem);
    }

    public String getAttribute(String name) {
        return TodoItem.attribute(mItem, name);
    }

    /** The text of the item's first child element of that name, or null. */
    public String getValue(String name) {
        Element value = XMLParserHelpers.getFirstElementWithTag(mItem, name);
        return value == null ? null : value.getTextContent();
    }
}
