package com.DraroRa.DCP.Authentication;

import com.DraroRa.Common.ParseError;
import com.DraroRa.Common.WebResponseHeaders;
import com.DraroRa.Common.WebResponseParser;

/**
 * Judges an answer by its status line alone: a 2xx status is success (the parsed response is the headers),
 * any other status is ParseErrorHttpError. The body is not read.
 */
public class HttpHeaderWebResponseParser extends WebResponseParser<WebResponseHeaders> {
    public HttpHeaderWebResponseParser() {
        super(HttpHeaderWebResponseParser.class.getName());
    }

    @Override
    public void beginParse(WebResponseHeaders headers) {
        super.beginParse(headers);
        if (headers.getStatusCode() < 200 || headers.getStatusCode() >= 300) {
            setParseError(ParseError.ParseErrorHttpError);
        }
    }

    @Override
    public boolean shouldParseBody() {
        return false;
    }

    @Override
    public WebResponseHeaders getParsedResponse() {
        return getWebResponseHeaders();
    }

    @Override
    protected void internalParseBodyChunk(byte[] body, long length) {
    }

    @Override
    protected void internalEndParse() {
    }
}
