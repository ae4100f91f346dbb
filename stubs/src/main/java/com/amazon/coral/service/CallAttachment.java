// Stand-in for the vendor RPC library (Coral): com.amazon.coral.service.CallAttachment (extra data
// carried with a call).
package com.amazon.coral.service;

public interface CallAttachment {
}
