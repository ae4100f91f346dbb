package com.DraroRa.Todo;

public enum GetTodoItemsErrorType {
    GetTodoItemsErrorTypeUnrecognized
}
