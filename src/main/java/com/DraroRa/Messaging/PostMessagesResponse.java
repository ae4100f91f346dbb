/*
 * The result of one post as the parser saw it. It holds the HTTP status, the raw Retry-After text
 * (null when the header is absent) and the per-message results, which are empty for a non-2xx
 * status.
 */
package com.DraroRa.Messaging;

import java.util.List;

/** The HTTP status, the Retry-After header and the per-message answers of a post. */
public class PostMessagesResponse {
    private final long mStatusCode;
    private final String mRetryAfter;
    private final List<MessageResponse> mResponses;

    public PostMessagesResponse(long statusCode, String retryAfter, List<MessageResponse> responses) {
        mStatusCode = statusCode;
        mRetryAfter = retryAfter;
        mResponses = responses;
    }

    public long getStatusCode() {
        return mStatusCode;
    }

    public String getRetryAfter() {
        return mRetryAfter;
    }

    /**
     * Returns the list size as a long; getMessageResponse takes an int index below that size.
     */
    public long getNumMessageResponses() {
        return mResponses.size();
    }

    public MessageResponse getMessageResponse(int index) {
        return mResponses.get(index);
    }
}
