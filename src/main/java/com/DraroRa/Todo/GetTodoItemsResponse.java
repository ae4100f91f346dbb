package com.DraroRa.Todo;

/** The answer to a todo list pull: the next pull time the server asks for, or an error. */
public class GetTodoItemsResponse {
    private final String mNextPullTime;
    private final GetTodoItemsError mError;

    public GetTodoItemsResponse(String nextPullTime, GetTodoItemsError error) {
        mNextPullTime = nextPullTime;
        mError = error;
    }

    public String getNextPullTime() {
        return mNextPullTime;
    }

    public GetTodoItemsError getError() {
        return mError;
    }
}
