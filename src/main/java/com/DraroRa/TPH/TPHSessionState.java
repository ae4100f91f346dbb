package com.DraroRa.TPH;

/** Where a session stands: shaking hands with the push host, or keeping the link alive. */
public enum TPHSessionState {
    TPHSessionStateHandshake,
    TPHSessionStateKeepAlive
}
