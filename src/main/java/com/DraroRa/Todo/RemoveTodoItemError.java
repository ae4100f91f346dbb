package com.DraroRa.Todo;

public class RemoveTodoItemError {
    private final RemoveTodoItemErrorType mType;

    public RemoveTodoItemError(RemoveTodoItemErrorType type) {
        mType = type;
    }

    public RemoveTodoItemErrorType getType() {
        return mType;
    }
}
