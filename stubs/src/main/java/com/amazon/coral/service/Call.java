// Stand-in for the vendor RPC library (Coral): com.amazon.coral.service.Call, the base of the
// generated client call classes; members those classes use only.
package com.amazon.coral.service;

import java.util.ArrayList;
import java.util.List;

public class Call {
    private final List<Object> mAttachments = new ArrayList<Object>();

    public Call addAttachment(CallAttachment attachment) {
        mAttachments.add(attachment);
        return this;
    }

    @Deprecated
    public Call addAttachment(Object attachment) {
        mAttachments.add(attachment);
        return this;
    }
}
