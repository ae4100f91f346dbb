package com.DraroRa.DCP.Authentication;

import com.DraroRa.Common.ParseError;

/** The outcome of one web service call: exactly one of these is called. */
public interface IAmazonWebserviceCallListener {
    void onResponseComplete(Object response);

    void onParseError(ParseError error);

    void onNetworkFailure();

    void onAuthenticationFailed();
}
