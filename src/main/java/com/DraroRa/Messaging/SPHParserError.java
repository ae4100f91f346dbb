/*
 * Outcome of SPHParser's most recent parse; None means no problem was found.
 */
package com.DraroRa.Messaging;

public enum SPHParserError {
    SPHParserErrorNone,
    SPHParserErrorMalformedXML,
    SPHParserErrorNotASchedule,
    SPHParserErrorBadTime
}
