package com.DraroRa.Common;

/**
 * Base of the typed parsers: keeps the headers and the first error; once an error is set, later chunks and
 * the end are not handed to the subclass.
 */
public abstract class WebResponseParser<T> implements IWebResponseParser {
    private final String mParserName;
    private ParseError mParseError = ParseError.ParseErrorNoError;
    private WebResponseHeaders mHeaders;

    public WebResponseParser(String parserName) {
        mParserName = parserName;
    }

    public String getParserName() {
        return mParserName;
    }

    protected void setParseError(ParseError error) {
        mParseError = error;
    }

    @Override
    public ParseError getParseError() {
        return mParseError;
    }

    @Override
    public void beginParse(WebResponseHeaders headers) {
        mHeaders = headers;
    }

    /** Null until beginParse. */
    public WebResponseHeaders getWebResponseHeaders() {
        return mHeaders;
    }

    @Override
    public boolean shouldParseBody() {
        return mParseError == ParseError.ParseErrorNoError;
    }

    @Override
    public ParseError parseBodyChunk(byte[] bytes, int length) {
        if (mParseError == ParseError.ParseErrorNoError) {
            internalParseBodyChunk(bytes, length);
        }
        return mParseError;
    }

    @Override
    public ParseError endParse() {
        if (mParseError == ParseError.ParseErrorNoError) {
            internalEndParse();
        }
        return mParseError;
    }

    @Override
    public abstract T getParsedResponse();

    protected abstract void internalParseBodyChunk(byte[] body, long length);

    protected abstract void internalEndParse();
}
