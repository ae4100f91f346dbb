// Stand-in for the vendor RPC library (Coral): com.amazon.coral.client.CallVisitor, notified of a
// call before it is dispatched.
package com.amazon.coral.client;

import com.amazon.coral.service.Call;

public interface CallVisitor {
    void apply(Call call);
}
