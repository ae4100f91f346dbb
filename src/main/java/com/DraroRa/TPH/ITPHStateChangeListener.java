/*
 * Called by TPHSession whenever it begins a handshake or enters keep-alive.
 */
package com.DraroRa.TPH;

public abstract class ITPHStateChangeListener {
    public abstract void stateHasChanged(TPHSessionState currentState);
}
