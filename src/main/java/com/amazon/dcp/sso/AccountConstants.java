package com.amazon.dcp.sso;

/**
 * Error codes of account registration and device rename, as sent to callers.
 */
public final class AccountConstants {

    private AccountConstants() {
    }

    /** Codes under the key com.amazon.dcp.sso.ErrorCode of a failed add-account answer. */
    public enum RegistrationError {
        UNRECOGNIZED(1),
        ACCOUNT_ALREADY_EXISTS(2);

        private final int mValue;

        RegistrationError(final int value) {
            mValue = value;
        }

        public int value() {
            return mValue;
        }

        public static RegistrationError fromValue(final int value, final RegistrationError defaultError) {
            for (RegistrationError error : values()) {
                if (error.mValue == value) {
                    return error;
                }
            }
            return defaultError;
        }
    }

    /**
     * Codes of IAmazonAccountPropertyResponse.onError for a device rename; 7 and 8 match the
     * service's own "Bad arguments." and "There is no amazon account".
     */
    public enum DeviceRenameError {
        UNRECOGNIZED(1),
        NETWORK_FAILURE(2),
        AUTHENTICATION_FAILED(3),
        PARSE_ERROR(4),
        NAME_ALREADY_USED(5),
        INVALID_INPUT(7),
        NO_AMAZON_ACCOUNT(8);

        private final int mValue;

        DeviceRenameError(final int value) {
            mValue = value;
        }

        public int value() {
            return mValue;
        }
    }
}
