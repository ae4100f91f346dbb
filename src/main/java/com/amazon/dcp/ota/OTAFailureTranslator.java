package com.amazon.dcp.ota;

import android.app.DownloadManager;

/**
 * Translates failure reason codes from the download manager to {@link OTAFailure}s.
 */
public final class OTAFailureTranslator {
    // Internal HTTP status code ranges
    private static final int HTTP_STATUS_CODE_CLIENT_ERROR_START = 400;
    private static final int HTTP_STATUS_CODE_SERVER_ERROR_START = 500;
    private static final int HTTP_STATUS_CODE_SERVER_ERROR_END = 600;

    private OTAFailureTranslator() {
        // Not instantiable.
    }

    /**
     * Translate the download reason code for a failed download to an {@link OTAFailure}
     * so we can properly classify the download failure.
     *
     * @param reason result from DownloadManager on failure download.
     * @return {@link OTAFailure} value appropriate for the {@link DownloadManager} reason code.
     */
    public static OTAFailure getOTAFailureFromReason(long reason) {
        return
            // First deal w/all the 4xx HTTP return codes we could have passed.
                HTTP_STATUS_CODE_CLIENT_ERROR_START <= reason && reason < HTTP_STATUS_CODE_SERVER_ERROR_START
                ? OTAFailure.DownloadHTTPClientError4xx

                // Next, check all the 5xx HTTP error response codes.
                : HTTP_STATUS_CODE_SERVER_ERROR_START <= reason && reason < HTTP_STATUS_CODE_SERVER_ERROR_END
                ? OTAFailure.DownloadHTTPServerError5xx

                // Here we handle non-HTTP errors.
                : reason == DownloadManager.ERROR_CANNOT_RESUME
                ? OTAFailure.DownloadCannotResume

                : reason == DownloadManager.ERROR_DEVICE_NOT_FOUND
                ? OTAFailure.DownloadDeviceNotFound

                : reason == DownloadManager.ERROR_FILE_ALREADY_EXISTS
                ? OTAFailure.DownloadFileExists

                : reason == DownloadManager.ERROR_FILE_ERROR
                ? OTAFailure.DownloadFileError

                : reason == DownloadManager.ERROR_HTTP_DATA_ERROR
                ? OTAFailure.DownloadHTTPError

                : reason == DownloadManager.ERROR_INSUFFICIENT_SPACE
                ? OTAFailure.DownloadInsufficientSpace

                : reason == DownloadManager.ERROR_TOO_MANY_REDIRECTS
                ? OTAFailure.DownloadTooManyRedirects

                : reason == DownloadManager.ERROR_UNHANDLED_HTTP_CODE
                ? OTAFailure.DownloadUnhandledHTTPCode

                : reason == DownloadManager.ERROR_UNKNOWN
                ? OTAFailure.DownloadUnknownError

                // Catchall at bottom
                : OTAFailure.DownloadUnknownError;
    }
}
