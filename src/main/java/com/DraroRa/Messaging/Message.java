/*
 * Holds the fields of one outbound message. The setters check id, topic and payload. CRC,
 * signature, token and algorithm are stored as given and are checked only when
 * PostMessagesRequest.addMessage runs the static validators on them.
 */
package com.DraroRa.Messaging;

/** One outbound message with its signing fields. The boolean setters refuse invalid values. */
public class Message {
    /**
     * Id and topic limits are in characters; the payload limit is in bytes (262144).
     */
    static final int MAX_ID_LENGTH = 64;
    static final int MAX_TOPIC_LENGTH = 256;
    static final int MAX_PAYLOAD_LENGTH = 256 * 1024;

    private String mId;
    private String mTopic;
    private byte[] mPayload;
    private long mCRC;
    private String mSignature;
    private String mToken;
    private String mAlgorithm;

    public Message() {
    }

    /**
     * A refused value leaves the previous one in place. A new Message has a null id, topic and
     * payload, which addMessage refuses until they are set.
     */
    public boolean setId(String id) {
        if (!isValidId(id)) {
            return false;
        }
        mId = id;
        return true;
    }

    public boolean setTopic(String topic) {
        if (!isValidTopic(topic)) {
            return false;
        }
        mTopic = topic;
        return true;
    }

    public boolean setPayload(byte[] payload) {
        if (!isValidPayload(payload)) {
            return false;
        }
        // The array itself is kept, so later changes to it show up in the message.
        mPayload = payload;
        return true;
    }

    public void setCRC(long crc) {
        mCRC = crc;
    }

    public void setSignature(String signature) {
        mSignature = signature;
    }

    public void setToken(String token) {
        mToken = token;
    }

    public void setAlgorithm(String algorithm) {
        mAlgorithm = algorithm;
    }

    public String getId() {
        return mId;
    }

    public String getTopic() {
        return mTopic;
    }

    public byte[] getPayload() {
        return mPayload;
    }

    public long getCRC() {
        return mCRC;
    }

    public String getSignature() {
        return mSignature;
    }

    public String getToken() {
        return mToken;
    }

    public String getAlgorithm() {
        return mAlgorithm;
    }

    public static boolean isValidId(String id) {
        return id != null && !id.isEmpty() && id.length() <= MAX_ID_LENGTH;
    }

    public static boolean isValidTopic(String topic) {
        return topic != null && !topic.isEmpty() && topic.length() <= MAX_TOPIC_LENGTH;
    }

    public static boolean isValidPayload(byte[] payload) {
        // An empty payload is allowed, unlike an empty id or topic.
        return payload != null && payload.length <= MAX_PAYLOAD_LENGTH;
    }

    public static boolean isValidToken(String token) {
        return token != null && !token.isEmpty();
    }

    public static boolean isValidSignature(String signature) {
        return signature != null && !signature.isEmpty();
    }
}
