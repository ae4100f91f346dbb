/*
 * Collects a whole web response in memory: beginParse keeps the headers, each body chunk is
 * appended to a byte buffer, and getParsedResponse returns a new array of everything written so
 * far. The error field is never changed from ParseErrorNoError, so every call reports no error.
 */
package com.amazon.dcp.framework;

import com.DraroRa.Common.IWebResponseParser;
import com.DraroRa.Common.ParseError;
import com.DraroRa.Common.WebResponseHeaders;

import java.io.ByteArrayOutputStream;

public class GenericWebResponseParser implements IWebResponseParser {
    private WebResponseHeaders responseHeaders;
    private ByteArrayOutputStream response = new ByteArrayOutputStream();
    private ParseError error = ParseError.ParseErrorNoError;

    public GenericWebResponseParser() {

    }

    @Override
    public void beginParse(WebResponseHeaders headers) {
        this.responseHeaders = headers;
    }

    @Override
    public ParseError parseBodyChunk(byte[] bytes, int length) {
        // Copies only the first length bytes of the chunk array.
        response.write(bytes, 0, length);

        return error;
    }

    @Override
    public ParseError endParse() {
        return error;
    }

    @Override
    public boolean shouldParseBody() {
        return true;
    }

    @Override
    public ParseError getParseError() {
        return error;
    }

    @Override
    public byte[] getParsedResponse() {
        return response.toByteArray();
    }

    /**
     * Null until beginParse has been called.
     */
    public WebResponseHeaders getWebResponseHeaders() {
        return responseHeaders;
    }
}
