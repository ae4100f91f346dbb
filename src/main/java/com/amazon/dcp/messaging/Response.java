package com.amazon.dcp.messaging;

import android.content.Intent;

/**
 * A handler's answer to a v2 todo item: the message id, a status code and a text. Codes: 1 done,
 * 2 skipped, 100-199 failed for good (e.g. 101 unrecognized, 102 bad format), 200-299 failed and
 * worth a retry.
 */
public class Response {
    static final String EXTRA_ID = "com.amazon.dcp.messaging.todov2.RESPONSE_ID";
    static final String EXTRA_STATUS_CODE = "com.amazon.dcp.messaging.todov2.RESPONSE_STATUS_CODE";
    static final String EXTRA_TEXT = "com.amazon.dcp.messaging.todov2.RESPONSE_TEXT";

    private final String mId;
    private final int mStatusCode;
    private final String mText;

    public Response(String id, int statusCode, String text) {
        mId = id;
        mStatusCode = statusCode;
        mText = text;
    }

    public String getId() {
        return mId;
    }

    public int getStatusCode() {
        return mStatusCode;
    }

    public String getText() {
        return mText;
    }

    public boolean getRetry() {
        return mStatusCode >= 200 && mStatusCode < 300;
    }

    /** Null when the intent carries no response (e.g. a v1 reply). */
    public static Response deseralize(Intent intent) {
        if (intent == null || !intent.hasExtra(EXTRA_ID) || !intent.hasExtra(EXTRA_STATUS_CODE)) {
            return null;
        }
        return new Response(intent.getStringExtra(EXTRA_ID), intent.getIntExtra(EXTRA_STATUS_CODE, 0),
                intent.getStringExtra(EXTRA_TEXT));
    }

    public Intent seralizeToIntent(Intent intent) {
        intent.putExtra(EXTRA_ID, mId);
        intent.putExtra(EXTRA_STATUS_CODE, mStatusCode);
        intent.putExtra(EXTRA_TEXT, mText);
        return intent;
    }
}
