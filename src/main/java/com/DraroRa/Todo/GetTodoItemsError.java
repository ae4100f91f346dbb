package com.DraroRa.Todo;

public class GetTodoItemsError {
    private final GetTodoItemsErrorType mType;

    public GetTodoItemsError(GetTodoItemsErrorType type) {
        mType = type;
    }

    public GetTodoItemsErrorType getType() {
        return mType;
    }
}
