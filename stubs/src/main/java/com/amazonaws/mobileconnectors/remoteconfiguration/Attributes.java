// Stand-in for com.amazonaws.mobileconnectors.remoteconfiguration.Attributes (AWS remote
// configuration SDK, can't be had): members the app calls only.
package com.amazonaws.mobileconnectors.remoteconfiguration;

public interface Attributes {
    Attributes addAttribute(String name, String value);
    Attributes addAttribute(String name, Number value);
}
