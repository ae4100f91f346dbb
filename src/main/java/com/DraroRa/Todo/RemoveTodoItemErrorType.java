package com.DraroRa.Todo;

public enum RemoveTodoItemErrorType {
    RemoveTodoItemErrorTypeUnrecognized
}
