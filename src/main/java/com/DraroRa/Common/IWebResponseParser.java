package com.DraroRa.Common;

/**
 * Takes one answer: beginParse with the status and headers, then the body in chunks (only while
 * shouldParseBody), then endParse. Anything but ParseErrorNoError fails the call.
 */
public interface IWebResponseParser {
    void beginParse(WebResponseHeaders headers);

    ParseError parseBodyChunk(byte[] bytes, int length);

    ParseError endParse();

    boolean shouldParseBody();

    ParseError getParseError();

    Object getParsedResponse();
}
