/*
 * Holds either a response Bundle or an error code and message, and can travel through a Parcel;
 * the public constructors pick the branch, and isError tells readers which one they have.
 */
package com.amazon.dcp.sso;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Answer of the credential service: either a response Bundle or an error code with a message.
 */
public class ReturnValueOrError implements Parcelable {
    private final Bundle mResponse;
    private final int mResponseCode;
    private final String mResponseMessage;

    public ReturnValueOrError(final Bundle response) {
        this(response, 0, null);
    }

    public ReturnValueOrError(final int errorCode, final String errorMessage) {
        this(null, errorCode, errorMessage);
    }

    private ReturnValueOrError(final Bundle response, final int code, final String message) {
        mResponse = response;
        mResponseCode = code;
        mResponseMessage = message;
    }

    /**
     * Decided by the Bundle alone: new ReturnValueOrError((Bundle) null) counts as an error with
     * code 0 and a null message.
     */
    public boolean isError() {
        return mResponse == null;
    }

    public Bundle getResponse() {
        return mResponse;
    }

    public int getResponseCode() {
        return mResponseCode;
    }

    public String getResponseMessage() {
        return mResponseMessage;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        // Fields are written bundle, then int, then string. CREATOR reads them in the same order,
        // which is why it uses the private constructor that sets all three.
        dest.writeBundle(mResponse);
        dest.writeInt(mResponseCode);
        dest.writeString(mResponseMessage);
    }

    public static final Parcelable.Creator<ReturnValueOrError> CREATOR = new Parcelable.Creator<ReturnValueOrError>() {
        @Override
        public ReturnValueOrError createFromParcel(final Parcel in) {
            return new ReturnValueOrError(in.readBundle(ReturnValueOrError.class.getClassLoader()), in.readInt(), in.readString());
        }

        @Override
        public ReturnValueOrError[] newArray(final int size) {
            return new ReturnValueOrError[size];
        }
    };
}
