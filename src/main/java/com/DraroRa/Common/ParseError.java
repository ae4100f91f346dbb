package com.DraroRa.Common;

public enum ParseError {
    ParseErrorNoError,
    ParseErrorMalformedBody,
    /** The server answered with a status the parser does not accept. */
    ParseErrorHttpError
}
