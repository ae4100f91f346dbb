/*
 * Immutable record of one per-message result. PostMessagesResponseParser fills it and uses false,
 * 0, 0 and an empty description where a result leaves out those fields.
 */
package com.DraroRa.Messaging;

/** The outbound-message service's answer for one message (id in hex, as sent). */
public class MessageResponse {
    private final String mId;
    private final boolean mShouldRetry;
    private final long mRetryDelay;
    /**
     * The status the service gave this one message, separate from the HTTP status held in
     * PostMessagesResponse.
     */
    private final long mStatusCode;
    private final String mDescription;

    public MessageResponse(String id, boolean shouldRetry, long retryDelaySeconds, long statusCode, String description) {
        mId = id;
        mShouldRetry = shouldRetry;
        mRetryDelay = retryDelaySeconds;
        mStatusCode = statusCode;
        mDescription = description;
    }

    public String getId() {
        return mId;
    }

    public boolean getShouldRetry() {
        return mShouldRetry;
    }

    /** Seconds to wait before the retry. */
    public long getRetryDelay() {
        return mRetryDelay;
    }

    public long getStatusCode() {
        return mStatusCode;
    }

    public String getDescription() {
        return mDescription;
    }
}
