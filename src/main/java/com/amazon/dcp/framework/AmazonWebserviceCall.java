/*
 * Performs one HTTP exchange for a prepared request and sorts its outcome for a listener. execute
 * builds the body (POST only: the request body plus any extra stream bytes), merges the headers
 * from sign into a copy of the request headers, and sends the request. It then streams the answer
 * in 8 KB chunks through the parser's beginParse, parseBodyChunk and endParse, storing the parse
 * result in a field. call wraps execute and turns its exceptions, the HTTP status and that stored
 * result into one listener callback, so execute must finish before call reads the result.
 */
package com.amazon.dcp.framework;

import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.DraroRa.Common.HttpVerb;
import com.DraroRa.Common.IWebResponseParser;
import com.DraroRa.Common.ParseError;
import com.DraroRa.Common.WebRequest;
import com.DraroRa.Common.WebResponseHeaders;
import com.DraroRa.DCP.Authentication.IAmazonWebserviceCallListener;
import com.amazon.dcp.sso.AuthenticationMethod;
import com.amazon.dcp.sso.AuthenticationMethodFactory;
import com.amazon.dcp.sso.AuthenticationType;
import com.amazon.dcp.sso.IRequestAdapter;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One prepared web service call: signs the request when it needs authentication and a signer is set, sends
 * it over HTTP to the request's URL and feeds the answer to the parser. Outcome: I/O failure -> onNetworkFailure;
 * signing failure or HTTP 401 -> onAuthenticationFailed; parse error -> onParseError; else onResponseComplete.
 */
public class AmazonWebserviceCall {
    private static final String TAG = AmazonWebserviceCall.class.getName();
    /**
     * Applies separately to connecting and to each blocking read (60 seconds).
     */
    private static final int TIMEOUT_MS = 60000;

    private final WebRequest mRequest;
    private final IWebResponseParser mParser;
    private final IAmazonWebserviceCallListener mListener;
    private final AuthenticationMethodFactory mSigner;
    private final AuthenticationType mAuthenticationType;
    private InputStream mExtraBodyStream;
    private int mExtraBodyLength;
    /**
     * Set at the end of a successful execute and read by call right after it; when execute throws,
     * call returns before reading it.
     */
    private ParseError mParseError = ParseError.ParseErrorNoError;

    /** A failure to get the request's authentication; the cause is what the signer threw. */
    public static class SigningException extends IOException {
        SigningException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    AmazonWebserviceCall(WebRequest request, IWebResponseParser parser, IAmazonWebserviceCallListener listener,
            AuthenticationMethodFactory signer, AuthenticationType authenticationType) {
        mRequest = request;
        mParser = parser;
        mListener = listener;
        mSigner = signer;
        mAuthenticationType = authenticationType;
    }

    /** length bytes of the stream are sent after the request's own body (POST only). */
    public void setExtraBodyStream(InputStream stream, int length) {
        // Must be set before call or execute. The stream is read here but not closed, and a
        // non-POST request never reads it.
        mExtraBodyStream = stream;
        mExtraBodyLength = length;
    }

    /** Makes the call and reports its outcome to the listener before returning. */
    public void call() {
        int status;
        try {
            // SigningException is caught ahead of IOException because it extends it; the other
            // order would not compile.
            status = execute();
        } catch (SigningException e) {
            Log.e(TAG, "Could not authenticate request to " + mRequest.getUrl(), e);
            mListener.onAuthenticationFailed();
            return;
        } catch (IOException e) {
            Log.e(TAG, "Network failure calling " + mRequest.getUrl() + ": " + e);
            mListener.onNetworkFailure();
            return;
        }
        // A 401 is reported as an authentication failure even when the parser finished without
        // error; only other statuses reach the parse check.
        if (status == HttpURLConnection.HTTP_UNAUTHORIZED) {
            Log.e(TAG, "Authentication refused by " + mRequest.getUrl());
            mListener.onAuthenticationFailed();
        } else if (mParseError != ParseError.ParseErrorNoError) {
            mListener.onParseError(mParseError);
        } else {
            // Any status other than 401, including other 4xx and 5xx codes, counts as complete
            // when the parser reported no error. The parser sees the status only through the
            // headers passed to beginParse.
            mListener.onResponseComplete(mParser.getParsedResponse());
        }
    }

    /**
     * Signs, sends and parses without calling the listener; returns the HTTP status. Throws SigningException
     * when the request's authentication can't be had, another IOException when the exchange fails.
     */
    public int execute() throws IOException {
        boolean post = mRequest.getVerb() == HttpVerb.HttpVerbPost;
        // Non-POST verbs send no body. The body is built before signing, so the signature covers
        // exactly the bytes that are sent.
        byte[] body = post ? buildBody() : new byte[0];
        // This is a copy, so signing headers never reach the request's own map. putAll lets a
        // signing header replace a request header of the same name.
        Map<String, String> headers = new LinkedHashMap<String, String>(mRequest.getHeaders());
        // Without a signer, a request that needs authentication goes out unsigned.
        if (mRequest.isAuthenticationRequired() && mSigner != null) {
            headers.putAll(sign(body));
        }
        // Signing happens before the connection is opened, so a signing failure sends nothing.
        HttpURLConnection connection = (HttpURLConnection) new URL(mRequest.getUrl()).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestMethod(mRequest.getVerb().getMethod());
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            if (post) {
                connection.setDoOutput(true);
                // Fixed-length mode streams the body without buffering and sends its size as
                // Content-Length. The array is already complete, so its length is exact.
                connection.setFixedLengthStreamingMode(body.length);
                OutputStream out = connection.getOutputStream();
                out.write(body);
                out.close();
            }
            int status = connection.getResponseCode();
            WebResponseHeaders responseHeaders = new WebResponseHeaders(status);
            // Index 0 is the status line, whose key is null, so it is skipped; the loop stops at
            // the first index without a value.
            for (int i = 0; connection.getHeaderField(i) != null; i++) {
                if (connection.getHeaderFieldKey(i) != null) {
                    responseHeaders.addHeader(connection.getHeaderFieldKey(i), connection.getHeaderField(i));
                }
            }
            mParser.beginParse(responseHeaders);
            // For 4xx and 5xx statuses the body comes from the error stream, which can be null.
            // Then no chunk is parsed, but endParse still runs.
            InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            ParseError error = ParseError.ParseErrorNoError;
            if (in != null) {
                byte[] buffer = new byte[8192];
                int read;
                // shouldParseBody lets the parser stop reading early; read returns -1 at the end
                // of the stream, which ends the loop.
                while (mParser.shouldParseBody() && (read = in.read(buffer)) > 0) {
                    error = mParser.parseBodyChunk(buffer, read);
                    if (error != ParseError.ParseErrorNoError) {
                        break;
                    }
                }
                in.close();
            }
            // An error from a chunk skips endParse and is stored as it is; otherwise endParse
            // gives the final result.
            mParseError = error == ParseError.ParseErrorNoError ? mParser.endParse() : error;
            return status;
        } finally {
            // Runs on success and on every exception after the connection opens, so the connection
            // is released even when reading or parsing throws.
            connection.disconnect();
        }
    }

    /**
     * Reads exactly mExtraBodyLength bytes, at most 8192 per read; for example, 20000 bytes take
     * reads of 8192, 8192 and 3616 when the stream fills each buffer. An early end throws
     * EOFException, an IOException, so call reports it as a network failure. A zero or negative
     * length reads nothing.
     */
    private byte[] buildBody() throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write(mRequest.getBody());
        if (mExtraBodyStream != null) {
            byte[] buffer = new byte[8192];
            for (int left = mExtraBodyLength; left > 0; ) {
                int read = mExtraBodyStream.read(buffer, 0, Math.min(left, buffer.length));
                if (read < 0) {
                    throw new EOFException("Extra body stream ended " + left + " bytes early");
                }
                body.write(buffer, 0, read);
                left -= read;
            }
        }
        return body.toByteArray();
    }

    private Map<String, String> sign(final byte[] body) throws SigningException {
        final String verb = mRequest.getVerb().getMethod();
        Bundle parameters;
        try {
            // Any IOException or RuntimeException from creating the signer or getting its
            // parameters becomes a SigningException with the original as cause, which call reports
            // as an authentication failure.
            AuthenticationMethod method = mSigner.newAuthenticationMethod(verb, mAuthenticationType);
            // The signer sees the URL, the verb, the request's original headers (not the merged
            // copy) and the full body built by execute.
            parameters = method.getParametersForRequest(new IRequestAdapter() {
                @Override
                public Uri getUri() {
                    return Uri.parse(mRequest.getUrl());
                }

                @Override
                public String getHttpVerb() {
                    return verb;
                }

                @Override
                public Map<String, String> getHeaders() {
                    return mRequest.getHeaders();
                }

                @Override
                public byte[] getBody() {
                    return body;
                }
            });
        } catch (IOException | RuntimeException e) {
            throw new SigningException("Signing failed: " + e.getMessage(), e);
        }
        // A null Bundle counts as a signing failure too.
        if (parameters == null) {
            throw new SigningException("No authentication parameters", null);
        }
        Map<String, String> headers = new LinkedHashMap<String, String>();
        for (String key : parameters.keySet()) {
            // Each Bundle value is turned into text with String.valueOf, whatever its type.
            headers.put(key, String.valueOf(parameters.get(key)));
        }
        return headers;
    }
}
