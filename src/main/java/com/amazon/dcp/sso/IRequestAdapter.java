package com.amazon.dcp.sso;

import android.net.Uri;

import java.util.Map;

/**
 * The parts of an outgoing web request that an AuthenticationMethod signs.
 */
public interface IRequestAdapter {
    Uri getUri();

    String getHttpVerb();

    Map<String, String> getHeaders();

    byte[] getBody();
}
