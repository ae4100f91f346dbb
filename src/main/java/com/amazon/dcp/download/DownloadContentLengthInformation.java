package com.amazon.dcp.download;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import java.io.IOException;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpHead;

/**
 * A class that extracts the Content-Length information from a URL.
 */
public class DownloadContentLengthInformation {

    private static final String TAG = DownloadContentLengthInformation.class.getName();
    private HttpClient mHttpClient;

    /**
     * This leaves the client null, so getContentLength cannot run until a subclass supplies a
     * client or overrides the method.
     */
    protected DownloadContentLengthInformation() {

    }

    /**
     * Creates a DownloadContentLengthInformation from the desired context.
     * @param ctx The context providing the DCP http client service.
     */
    public DownloadContentLengthInformation(final Context ctx) {
        // The service registered under this name must be an HttpClient, or the cast throws
        // ClassCastException.
        mHttpClient = (HttpClient)ctx.getSystemService("dcp_http_client");
    }

    /**
     * Using an Uri, it gets the content-length from the server.
     *
     * @param uri The Uri of the resource whose content-length is being requested.
     * @return The content-length in bytes, or -1 if it could not be determined.
     */
    public long getContentLength(final Uri uri) {
        long contentLength = -1;
        try {
            // HEAD asks for headers only, so the resource body is not transferred.
            final HttpHead request = new HttpHead(uri.toString());
            final HttpResponse response = mHttpClient.execute(request);
            final Header lengthHeader = response.getFirstHeader("Content-Length");
            if (lengthHeader != null) {
                // A non-numeric value is caught below and gives -1. A negative number is returned
                // unchanged.
                contentLength = Long.parseLong(lengthHeader.getValue());
                Log.v(TAG, "Content-Length : " + String.valueOf(contentLength));
            } else {
                Log.e(TAG, "Content-Length header missing in response. " +
                      "Download progress information will be reported wrong.");
            }
        } catch (final ClientProtocolException e) {
            Log.i(TAG, "Could not get the content-length :" + e.getMessage());
        } catch (final IOException e) {
            Log.i(TAG, "Could not get the content-length :" + e.getMessage());
        } catch (final NumberFormatException e) {
            Log.i(TAG, "Could not get the content-length :" + e.getMessage());
        }

        return contentLength;
    }
}
