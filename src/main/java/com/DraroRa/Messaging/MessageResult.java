package com.DraroRa.Messaging;

/** How a handler dealt with a todo item; only Failed items stay at the todo service. */
public enum MessageResult {
    MessageResultSucceeded,
    MessageResultFailed,
    MessageResultFailedNoRetry,
    MessageResultSkipped,
    MessageResultUnrecognized,
    MessageResultDuplicate
}
