package com.DraroRa.Todo;

/** The answer to an item removal; a null error means the item is gone. */
public class RemoveTodoItemResponse {
    private final RemoveTodoItemError mError;

    public RemoveTodoItemResponse(RemoveTodoItemError error) {
        mError = error;
    }

    public RemoveTodoItemError getError() {
        return mError;
    }
}
