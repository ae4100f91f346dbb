/*
 * Collects fully signed messages and turns them into one WebRequest. addMessage filters each
 * message through Message's static validators, isValid tells whether anything was added, and
 * getWebRequest serializes the whole batch in the order it was added.
 */
package com.DraroRa.Messaging;

import android.util.Base64;

import com.DraroRa.Common.HttpVerb;
import com.DraroRa.Common.WebRequest;
import com.amazon.dcp.settings.SettingString;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A batch of signed messages for the outbound-message service: an authenticated POST to the URL
 * setting of a JSON body {"messages":[{"id","topic","payload" (Base64),"crc","signature","token","algorithm"}]}.
 */
public class PostMessagesRequest {
    /**
     * The value is read through getValue each time getWebRequest runs, so a changed setting
     * applies to the next request.
     */
    public static final SettingString MESSAGING_SERVICE_URL =
            new SettingString("com.amazon.dcp.messaging.odot_service_url", "https://messaging.example/messages");

    private final List<Message> mMessages = new ArrayList<Message>();

    /** Refuses a message without all of its signed fields. */
    public boolean addMessage(Message message) {
        // Algorithm is checked only for null, so an empty algorithm is accepted. The CRC is not
        // checked.
        if (message == null || !Message.isValidId(message.getId()) || !Message.isValidTopic(message.getTopic())
                || !Message.isValidPayload(message.getPayload()) || !Message.isValidToken(message.getToken())
                || !Message.isValidSignature(message.getSignature()) || message.getAlgorithm() == null) {
            return false;
        }
        mMessages.add(message);
        return true;
    }

    /**
     * getWebRequest does not check this itself; with no messages it would send {"messages":[]}.
     */
    public boolean isValid() {
        return !mMessages.isEmpty();
    }

    public WebRequest getWebRequest() {
        JSONArray messages = new JSONArray();
        try {
            for (Message message : mMessages) {
                // NO_WRAP keeps the Base64 payload on one line inside the JSON string. The CRC is
                // sent as a JSON number.
                messages.put(new JSONObject()
                        .put("id", message.getId())
                        .put("topic", message.getTopic())
                        .put("payload", Base64.encodeToString(message.getPayload(), Base64.NO_WRAP))
                        .put("crc", message.getCRC())
                        .put("signature", message.getSignature())
                        .put("token", message.getToken())
                        .put("algorithm", message.getAlgorithm()));
            }
            WebRequest request = new WebRequest();
            request.setAuthenticationRequired(true);
            request.setUrl(MESSAGING_SERVICE_URL.getValue());
            request.setVerb(HttpVerb.HttpVerbPost);
            request.setHeader("Content-Type", "application/json");
            request.setBody(new JSONObject().put("messages", messages).toString());
            return request;
        } catch (JSONException e) {
            // Returns null instead of a request when the JSON could not be built.
            return null;
        }
    }
}
