package com.DraroRa.Messaging;

/** Why a todo list pull failed. */
public enum ProcessMessagesError {
    ProcessMessagesErrorAuthenticationFailed,
    ProcessMessagesErrorServerError,
    ProcessMessagesErrorNetworkError
}
