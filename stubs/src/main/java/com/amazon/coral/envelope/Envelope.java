// Stand-in for the vendor RPC library (Coral): com.amazon.coral.envelope.Envelope, a request or
// answer in wire form.
package com.amazon.coral.envelope;

public interface Envelope {
}
