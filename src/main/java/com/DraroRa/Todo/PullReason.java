package com.DraroRa.Todo;

/** Why the todo list is pulled; getReason() is the value sent to the todo service. */
public enum PullReason {
    PullReasonInvalid("Invalid"),
    PullReasonScheduled("Scheduled"),
    PullReasonManualSync("ManualSync"),
    PullReasonNetworkStartup("NetworkStartup"),
    PullReasonPoll("Poll"),
    PullReasonTPH("TPH");

    private final String mReason;

    PullReason(String reason) {
        mReason = reason;
    }

    public String getReason() {
        return mReason;
    }
}
