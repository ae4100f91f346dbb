package com.DraroRa.Messaging;

import com.DraroRa.Authentication.ITokenAuthProvider;
import com.DraroRa.Authentication.RequestSigner;
import com.DraroRa.Common.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Random;
import java.util.zip.CRC32;

import org.apache.commons.codec.binary.Base64;

/*
 * Class for digitally signing messages.
 * 
 * (1) Generate the Message ID.
 * 
 * Message ID = Base64(H(R || topic || payload))
 *    - R is the low 32 bits of a random number, in big-endian order
 *    - H is MD5 hash
 *    
 * (2) Generate the CRC32.
 * 
 * CRC = CRC32(topic || payload)
 * 
 * (3) Generate the signature.
 * 
 * Signature = signature of (Message ID || topic || payload || CRC || AT), Base64-encoded by the request signer
 *    - AT is Access Token
 * 
 * This class is not thread safe.
 */
public class MessageSigner {
	/* The token auth provider used with this MessageSigner. */
	private final ITokenAuthProvider mTokenAuthProvider;
	
	/* The request signer used with this MessageSigner. */
	private final RequestSigner mSigner;
	
	/*
	 * For testing purposes we need to keep track of the last random value used in calculating the MessageId. 
	 * Note that this class is not thread safe and so neither is this field.
	 */
	private long mLastRandomValue;
	
	/* Random number generator used to generate the uniqueness in MessageId. */
	private final Random mRandom;

	/**
	 * Constructor for MessageSigner objects.
	 * 
	 * @param tokenAuthProvider Token authentication provider used with this signer.
	 */
	public MessageSigner(ITokenAuthProvider tokenAuthProvider) {
		// The same provider feeds the token check, the token stored on the message and the token
		// appended to the signed bytes.
		mTokenAuthProvider = tokenAuthProvider;
		mSigner = new RequestSigner(tokenAuthProvider);
		// An unseeded Random: message IDs differ from run to run, and only the low 32 bits of each
		// draw are hashed.
		mRandom = new Random();
	}
	
	/**
	 * Sign a particular message represented by a Message object. This method never throws an exception;
	 * it simply returns 'true' if the message was signed successfully or 'false' if the message could
	 * not be signed. This function will automatically generate Message ID and signature fields only if
	 * the Message object has a valid topic and message payload and is not already signed; ie, to call
	 * this method successfully, a client need only create a new Message object, supplying valid topic and
	 * message properties and then call this method to sign it. If all of these conditions are met then
	 * the signer will generate the valid message id and signature and update the supplied Message object.
	 * 
	 * @param message Message object to digitally sign.
	 * 
	 * @return True if the message was signed successfully, false otherwise.
	 */
	public boolean sign(Message message) {
		// Every failure path only clears this flag and logs, so no exception leaves this method
		// and the message stays untouched unless every check passes.
		boolean success = true;
		
		/* Check constructor provider and params for NULL. */
		if (mTokenAuthProvider == null) {
			success = false;
			Log.error("MessageSigner::sign:  Constructed with a NULL ITokenAuthProvider.");
		} else if (message == null) {
			success = false;
			Log.error("MessageSigner::sign:  The supplied message was NULL.");
		} else {
			/* Check to see that the desired message has a valid topic and payload. */
			String topic = message.getTopic();
			byte[] payload = message.getPayload();
			// Topic and payload are checked before any hashing, so calculateId, calculateCRC and
			// calculateSignature assume both are non-null.
			if (!(Message.isValidTopic(topic) && Message.isValidPayload(payload))) {
				success = false;
				Log.error("MessageSigner::sign:  The supplied message does not have a valid topic & payload.");
			} else if ((message.getToken() != null) || (message.getSignature() != null)) {
				/* It's not valid to supply signature properties if you want a message signed. */
				success = false;
				Log.error("MessageSigner::sign:  The supplied message has already been signed.");
			} else {
				/* See that the provider returns a valid token. */
				if (!Message.isValidToken(mTokenAuthProvider.getToken())) {
					success = false;
					Log.error("MessageSigner::sign:  The supplied ITokenAuthProvider returned an invalid token.");
				} else {
					/* Generate a new message ID (or use client-supplied message ID). */
					String messageId = message.getId();
					// A caller-supplied ID is kept as is, and no random value is drawn, so
					// testGetLastRandomValue still reports the previous draw.
					if (messageId == null) {
						messageId = calculateId(message);
					}
					
					/* Now calculate the CRC. */
					long crc = calculateCRC(message);
					
					/* Finally, generate a valid signature based on the supplied message params. */
					String signature = calculateSignature(message, messageId, crc);
					
					/* All fields must be valid up to this point. */
					if (Message.isValidId(messageId) && (signature != null) && Message.isValidSignature(signature)) {
						// All four fields are set together only here; on any failure the message
						// keeps its original fields.
						message.setToken(mTokenAuthProvider.getToken());
						message.setId(messageId);
						message.setCRC(crc);
						message.setSignature(signature);
					} else {
						success = false;
						Log.error("MessageSigner::sign:  Failed to generate a valid token or signature.");
					}
				}
			}
		}
		
		return success;		
	}
	
	/**
	 * For testing purposes only - returns the last random value used with calculating the last message id.
	 * Will return 0 if no message id has yet been calculated.
	 * 
	 * Note that this class is not thread-safe so unsynchronized reads are OK. 
	 * 
	 * @return The last random number used for generating the base 64 portion of the id.
	 */
	public long testGetLastRandomValue() {
		// Holds the full 64-bit draw, although only its low 32 bits went into the hash.
		return mLastRandomValue;
	}
	
	/**
	 * Method used internally to calculate a message id.
	 * 
	 * Note that all parameters are pre-vetted externally so no validation is needed here.
	 * 
	 * @param message The message for which you want to calculate the id.
	 * 
	 * @return The ID that should be used with the supplied message, or null on failure.
	 */
	private String calculateId(Message message) {
		String messageId = null;
		
		try {
			/* Gather the params we need to calculate a good topic id. */
			String topic = message.getTopic();
			byte[] payload = message.getPayload();
			// Stored before hashing so tests can rebuild the expected ID even if a later step
			// fails.
			mLastRandomValue = mRandom.nextLong();
			
			/* Calculate the hash value for the combined parameters. */
			MessageDigest messageDigest = MessageDigest.getInstance("MD5");
				// The cast keeps only the low 32 bits: a draw of 0x100000005 hashes as the bytes
				// 00 00 00 05.
				messageDigest.update(getByteBufferForInt((int) mLastRandomValue));
				// Topic bytes are UTF-8 here and in the CRC and signature, so all three see the
				// same bytes.
				messageDigest.update(topic.getBytes("UTF-8"));
				messageDigest.update(payload);			
			// MD5 gives 16 bytes, so the Base64 ID is always 24 characters including padding.
			byte[] hash = messageDigest.digest();
			
			/* Encode the hash as a Base64 string and return it. */
			messageId = new String(Base64.encodeBase64(hash), "UTF-8");
		} catch (NoSuchAlgorithmException ex) {
			Log.error("calculateId: failed because of hash algorithm problem. Error: " + ex.getMessage());
		} catch (UnsupportedEncodingException ex) {
			Log.error("calculateId: failed because of encoding problem. Error: " + ex.getMessage());
		}		
		
		return messageId;
	}
	
	/**
	 * Calculate and return the CRC for a particular message object.
	 * 
	 * Note that all parameters are pre-vetted externally so no validation is needed here.
	 * 
	 * @param msg The message you want to calculate the CRC for.
	 * 
	 * @return The calculated CRC for the message, or 0 if the UTF-8 conversion fails.
	 */
	private long calculateCRC(Message msg) {
		// Stays 0 if UTF-8 conversion fails; sign() does not tell that apart from a computed CRC
		// of 0.
		long crcVal = 0L;
		
		try {
			CRC32 crc32 = new CRC32();
			String topic = msg.getTopic();
			byte[] payload = msg.getPayload();			
			crc32.update(topic.getBytes("UTF-8"));
			crc32.update(payload);
			// CRC32 values are 0 to 0xFFFFFFFF, so the long is never negative and fits into 32
			// bits.
			crcVal = crc32.getValue();
			
		} catch (UnsupportedEncodingException ex) {
			Log.error("calculateCRC: failed because of encoding problem. Error: " + ex.getMessage());
		}
			
		return crcVal;
	}
	
	/**
	 * Calculate the Base64-encoded signature of the supplied message object using the supplied
	 * messageId with mSigner. The signed data is:
	 * 
	 * Message ID || topic || payload || CRC || AT
	 * 
	 * In the event of a failure the function returns null.
	 * 
	 * @param msg The message object for which you want to calculate a valid signature.
	 * @param messageId The message id for the supplied message.
	 * @param crcValue The CRC for the entire message.
	 * 
	 * @return A valid Base64-encoded signature that confirms all parameters or null in the event of
	 * something gone wrong in the signing process.
	 */
	private String calculateSignature(Message msg, String messageId, long crcValue) {		
		String signature = null;
		// sign() only calls this with a non-null ID, but the guard keeps null out of the signed
		// bytes.
		if (messageId == null) {
			/* Early test, if no message id yet, then there can be no signature. */
		} else {
			try {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				String accessToken = mTokenAuthProvider.getToken();
				String topic = msg.getTopic();
				byte[] payload = msg.getPayload();
				// Append order must match the verifier: ID, topic, payload, 4-byte CRC, then
				// access token.
				bytes.write(messageId.getBytes("UTF-8"));
				bytes.write(topic.getBytes("UTF-8"));
				bytes.write(payload);
				// The cast keeps all 32 CRC bits: 0xFFFFFFFF becomes -1 and is written as FF FF FF
				// FF.
				bytes.write(getByteBufferForInt((int) crcValue));
				bytes.write(accessToken.getBytes("UTF-8"));
				// Any failure in the signer comes back here as null, which sign() rejects.
				signature = mSigner.signBufferAsBase64(bytes.toByteArray());
			} catch (UnsupportedEncodingException ex) {
				Log.error("calculateSignature: failed because of encoding problem. Error: " + ex.getMessage());
			} catch (IOException ex) {
				Log.error("calculateSignature: failed because of an IOException. Error: " + ex.getMessage());
			}
		}
		
		return signature;	
	}
	
	/**
	 * Convenience method for transforming a 32-bit integer into a 4-element byte array using
	 * big-endian format (network order).
	 * 
	 * @param rand The value for which you want to obtain a byte buffer representation.
	 * 
	 * @return The equivalent byte array for the supplied integer.
	 */
	private byte[] getByteBufferForInt(int rand) {
		byte[] bytes = new byte[4];
		ByteBuffer buf = ByteBuffer.allocate(4);
		
		/* Make sure to set this, default for ByteBuffer is big-endian. */
		((Buffer) buf.order(ByteOrder.BIG_ENDIAN).putInt(rand)).rewind();
		buf.get(bytes);
		return bytes;
	}
}
