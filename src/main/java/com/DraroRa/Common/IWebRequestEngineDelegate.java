package com.DraroRa.Common;

import com.DraroRa.DCP.Authentication.IAmazonWebserviceCallListener;

/** How an engine sends its web requests: the delegate sends one and reports its outcome to the listener. */
public interface IWebRequestEngineDelegate {
    void sendWebRequest(WebRequest request, IWebResponseParser parser, IAmazonWebserviceCallListener listener);
}
