package com.amazon.dcp.framework;

import com.DraroRa.Common.IWebResponseParser;
import com.DraroRa.Common.WebRequest;
import com.DraroRa.DCP.Authentication.IAmazonWebserviceCallListener;
import com.amazon.dcp.sso.AuthenticationMethodFactory;
import com.amazon.dcp.sso.AuthenticationType;

/**
 * Synchronous web service caller: call() returns after the listener got the outcome. Requests that need
 * authentication are signed (OAuth) through the factory; with a null factory requests go unsigned.
 */
public class AmazonWebserviceCaller {
    private final AuthenticationMethodFactory mSigner;

    public AmazonWebserviceCaller(AuthenticationMethodFactory signer) {
        mSigner = signer;
    }

    public AmazonWebserviceCall createCall(WebRequest request, IWebResponseParser parser,
            IAmazonWebserviceCallListener listener) {
        return new AmazonWebserviceCall(request, parser, listener, mSigner, AuthenticationType.OAuth);
    }
}
