/*
 * The failure kinds a rename answer can carry; Unrecognized covers every other case.
 */
package com.DraroRa.Authentication;

public enum RenameDeviceErrorType {
    RenameDeviceErrorTypeAlreadyUsed,
    RenameDeviceErrorTypeInvalidInput,
    RenameDeviceErrorTypeUnrecognized
}
