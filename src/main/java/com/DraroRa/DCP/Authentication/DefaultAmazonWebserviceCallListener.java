package com.DraroRa.DCP.Authentication;

import com.DraroRa.Common.ParseError;

/** A listener that ignores every outcome; subclasses override the ones they need. */
public class DefaultAmazonWebserviceCallListener implements IAmazonWebserviceCallListener {
    @Override
    public void onResponseComplete(Object response) {
    }

    @Override
    public void onParseError(ParseError error) {
    }

    @Override
    public void onNetworkFailure() {
    }

    @Override
    public void onAuthenticationFailed() {
    }
}
