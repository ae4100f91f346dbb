package com.DraroRa.Todo;

/** The answer to a todo list pull: the next pull time the server asks for, or an error. */
public class GetTodoItemsResponse {
    private final GetTodoItemsError mError;

    public GetTodoItemsResponse(String nextPullTime, GetTodoItemsError error) {
        mError = error;
    }

    public GetTodoItemsError getError() {
        return mError;
    }
}
