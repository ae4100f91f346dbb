/*
 * Adapts the engine's send step to the signed caller: each request becomes one call, which gives
 * the answer to the parser and reports the outcome to the listener.
 */
package com.DraroRa.DCP.Authentication;

import com.DraroRa.Common.IWebRequestEngineDelegate;
import com.DraroRa.Common.IWebResponseParser;
import com.DraroRa.Common.WebRequest;
import com.amazon.dcp.framework.AsyncAmazonWebserviceCaller;

/** Sends an engine's requests through the asynchronous signed caller. */
public class StandardWebRequestEngineDelegate implements IWebRequestEngineDelegate {
    private final AsyncAmazonWebserviceCaller mCaller;

    public StandardWebRequestEngineDelegate(AsyncAmazonWebserviceCaller caller) {
        mCaller = caller;
    }

    @Override
    public void sendWebRequest(WebRequest request, IWebResponseParser parser, IAmazonWebserviceCallListener listener) {
        // A new call is built and started for each request. Only the caller is kept between
        // requests, so one delegate can serve many requests.
        mCaller.createCall(request, parser, listener).call();
    }
}
