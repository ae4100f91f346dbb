package com.DraroRa.Common;

import java.util.ArrayList;
import java.util.List;

/** The status code and the headers of one answer, in the order received; a repeated name stays repeated. */
public class WebResponseHeaders {
    private final long mStatusCode;
    private final List<String[]> mHeaders = new ArrayList<String[]>();

    public WebResponseHeaders(long statusCode) {
        mStatusCode = statusCode;
    }

    public void addHeader(String name, String value) {
        mHeaders.add(new String[] {name, value});
    }

    public long getStatusCode() {
        return mStatusCode;
    }

    public int getNumHeaders() {
        return mHeaders.size();
    }

    public String getHeaderName(int index) {
        return mHeaders.get(index)[0];
    }

    public String getHeaderValue(int index) {
        return mHeaders.get(index)[1];
    }
}
