/*
 * Builds a Message from an id, topic and payload, then signs it through a remote
 * IRequestAuthenticationMethod. createSignedMessage fills in the fields, computes a CRC32 over the
 * topic and payload, and sets the token. It concatenates id, topic, payload, big-endian CRC and
 * token into a byte corpus and asks the service for a SHA256withRSA signature of it. A failed
 * setter, a missing service or token, a corpus error or a signing error makes it return null
 * rather than a partly built message.
 */
package com.amazon.dcp.messaging;

import android.accounts.Account;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;

import com.DraroRa.Messaging.Message;
import com.amazon.dcp.sso.IRequestAuthenticationMethod;
import com.amazon.dcp.sso.ReturnValueOrError;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.zip.CRC32;

public class OdotMessageSigner {

    private static final String TAG = OdotMessageSigner.class.getName();

    private final IRequestAuthenticationMethod mSigningService;
    private final Account mAccount;
    /**
     * Token placed in each message. It must match the token the signing service echoes back.
     */
    private final String mToken;

    public OdotMessageSigner(IRequestAuthenticationMethod service, Account account, String token) {
        mSigningService = service;
        mAccount = account;
        mToken = token;
    }

    public Message createSignedMessage(long id, String topic, byte[] payload) {
        // Chaining with && stops at the first setter that returns false, so the later setters are
        // skipped.
        boolean success = true;
        Message msg = new Message();

        // The id is written as lowercase hex without leading zeros: 255 becomes "ff", and -1
        // becomes "ffffffffffffffff".
        success = success && msg.setId(Long.toHexString(id));
        success = success && msg.setTopic(topic);
        success = success && msg.setPayload(payload);

        if (success) {
            if (mSigningService == null || mToken == null) {
                Log.e(TAG, "signMessage: Signing service or token was null, aborting.");
                success = false;
            } else {
                // The CRC is computed from the values read back from msg. It must be set before
                // getCorpus, which writes it into the corpus.
                msg.setCRC(generateCRC32(msg.getTopic(), msg.getPayload()));
                msg.setToken(mToken);

                byte[] corpus = getCorpus(msg);
                if (corpus == null) {
                    Log.e(TAG, "signMessage: getCorpus returned null, aborting.");
                    success = false;
                } else {
                    String signature = createSignature(corpus);

                    if (signature == null) {
                        Log.e(TAG, "signMessage: createSignature returned null, aborting.");
                        success = false;
                    } else {
                        msg.setSignature(signature);
                        // The algorithm label is set only once a signature has been obtained.
                        msg.setAlgorithm("SHA256withRSA:1.0");
                    }
                }
            }
        }

        if (!success) {
            msg = null;
        }

        return msg;
    }

    /**
     * CRC32 over the UTF-8 bytes of the topic followed by the payload bytes. If encoding fails,
     * the CRC of whatever was fed in so far is returned.
     */
    static long generateCRC32(String topic, byte[] payload) {
        CRC32 crc32 = new CRC32();

        try {
            crc32.update(topic.getBytes("UTF-8"));
            crc32.update(payload);
        } catch (java.io.UnsupportedEncodingException e) {
            Log.e(TAG, "CRC32 calculation failed with UnsupportedEncodingException: " + e.getMessage());
        }

        return crc32.getValue();
    }

    /**
     * Returns the int as four big-endian bytes, e.g. 1 gives {0,0,0,1}. rewind resets the position
     * from 4 to 0; without it, get would have no bytes left to read.
     */
    static byte[] getBigEndian(int number) {
        byte[] retval = new byte[4];

        ByteBuffer buf = ByteBuffer.allocate(4);
        buf = buf.order(ByteOrder.BIG_ENDIAN).putInt(number);
        buf = buf.rewind();
        buf.get(retval);

        return retval;
    }

    /**
     * Returns null for a null message or when writing to the stream fails.
     */
    static byte[] getCorpus(Message msg) {
        byte[] corpus = null;
        if (msg != null) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();

            String id = msg.getId();
            String topic = msg.getTopic();
            String token = msg.getToken();

            try {
                // Null id, topic or token contribute zero bytes. Fields are concatenated with no
                // separators or lengths.
                baos.write(id != null ? id.getBytes("UTF-8") : new byte[]{});
                baos.write(topic != null ? topic.getBytes("UTF-8") : new byte[]{});
                baos.write(msg.getPayload());
                // The CRC32 value is an unsigned 32-bit number held in a long. The cast keeps the
                // low 32 bits, so 0xFFFFFFFF becomes int -1 and is written as FF FF FF FF.
                baos.write(getBigEndian((int) msg.getCRC()));
                baos.write(token != null ? token.getBytes("UTF-8") : new byte[]{});

                corpus = baos.toByteArray();
            } catch (java.io.IOException e) {
                Log.e(TAG, "Corpus generation failed with IOException: " + e.getMessage());
            }
        }

        return corpus;
    }

    String createSignature(byte[] corpus) {
        String signature = null;

        try {
            // mAccount may be null; the account name and type are then passed as null.
            String name = mAccount == null ? null : mAccount.name;
            String type = mAccount == null ? null : mAccount.type;
            // Arguments are passed as algorithm, account type, account name, corpus.
            ReturnValueOrError result = mSigningService.signCorpus("SHA256withRSA", type, name, corpus);
            if (result.isError()) {
                Log.e(TAG, String.format("createSignature: Signing service returned an error: %s", result.getResponseMessage()));
            } else {
                Bundle bundle = result.getResponse();
                // Ensure that the service remembered our token.
                String token = bundle.getString("token");
                // mToken is non-null here because createSignedMessage checks it first. A null
                // returned token fails this equals check.
                if (!mToken.equals(token)) {
                    Log.e(TAG, "createSignature: Signing service returned an unexpected token");
                } else {
                    // The service's digest string becomes the message signature.
                    signature = bundle.getString("digest");
                }
            }
        } catch (RemoteException e) {
            Log.e(TAG, "createSignature: Signing service returned a RemoteException", e);
        }

        return signature;
    }
}
