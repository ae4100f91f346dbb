package com.amazon.dcp.ota;

import android.content.Context;
import android.util.Log;

import com.amazon.com.google.inject.Inject;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Runs a binary check on the update package to verify that it is properly built
 */
public class OSUpdateBinaryChecker {
    private static final String TAG = OSUpdateBinaryChecker.class.getName();

    private static final int BUFFER_SIZE = 2048;

    // error codes
    private static final int INVALID_ARG_ERROR = 1;
    private static final int PACKAGE_CORRUPTED_ERROR = 2;
    private static final int SYSTEM_CONSISTENCY_ERROR = 3;
    private static final int WRONG_VERSION_ERROR = 4;

    private final Context mContext;

    @Inject
    public OSUpdateBinaryChecker(final Context context) {
        mContext = context;
    }

    /**
     * Runs binary check on update package from manifest
     *
     * @param sideload the sideload object
     * @throws OTASideloadException raised if the binary check fails
     */
    public void check(final Sideload sideload) throws OTASideloadException {
        File updateFile = sideload.getFile();

        // SECURITY: before executing the binary check, mark the update
        // package as read-only
        updateFile.setWritable(false);

        if (pullCheckBinary(updateFile)) {
            runCheckBinary(updateFile);
        } else {
            Log.w(TAG, "Could not pull check-binary from update file");
        }
    }

    /**
     * Runs the extracted check-binary against the update file
     *
     * @param updateFile the update file
     * @throws OTASideloadException raised if the binary check fails
     */
    private void runCheckBinary(File updateFile) throws OTASideloadException {
        InputStreamReader inputStreamReader = null;
        BufferedReader bufferedReader = null;
        File checkBinary = null;

        try {
            checkBinary = new File(mContext.getFilesDir() + "/check-binary");

            // Make the checker executable
            if (!checkBinary.setExecutable(true)) {
                Log.w(TAG, "Couldn't execute check-binary");
                throw new IOException("Unable to execute binary check file");
            }

            // Run the binary
            ProcessBuilder processBuilder =
                    new ProcessBuilder(checkBinary.toString(), "-v", updateFile.toString());
            processBuilder.redirectErrorStream(true);
            Process process = processBuilder.start();
            inputStreamReader = new InputStreamReader(process.getInputStream());
            bufferedReader = new BufferedReader(inputStreamReader, BUFFER_SIZE);
            String line;
            String lastErrorMessage = null;
            // Pull all output from binary checker.
            while ((line = bufferedReader.readLine()) != null) {
                if (line.startsWith("V")) { // Verbose mode
                    Log.v(TAG, line);
                } else if (line.startsWith("E")) { // Error
                    lastErrorMessage = line;
                    Log.e(TAG, line);
                } else if (line.startsWith("P: ")) { // Progress
                    int progress = Integer.parseInt(line.substring("P: ".length()));
                    Log.v(TAG, "Check Binary Progress at " + progress + "%");
                }
            }

            // Once we have all necessary output, we need to wait for the process to finish
            if (process.waitFor() <= Integer.MIN_VALUE ||
                    process.exitValue() >= Integer.MAX_VALUE) {
                Log.e(TAG, "Something went wrong, received invalid exit code from binary checker");
                throw new OTASideloadExceptionUnrecoverable(OTASideloadException.ErrorType.Unknown);
            }

            int exitCode = process.exitValue();
            processCheckBinaryResults(exitCode, lastErrorMessage);
        } catch (final IOException e) {
            Log.w(TAG, "Got Exception trying to run file, bypassing binary check", e);
        } catch (final InterruptedException e) {
            Log.e(TAG, "Java app was interrupted, failing binary check", e);
            throw new OTASideloadException(OTASideloadException.ErrorType.InvalidFile, e);
        } finally {
            try {
                if (bufferedReader != null) {
                    bufferedReader.close();
                }

                if (inputStreamReader != null) {
                    inputStreamReader.close();
                }
            } catch (IOException e) {
                Log.w(TAG, "Error closing stream", e);
            } finally {
                if (checkBinary != null && !checkBinary.delete()) {
                    Log.w(TAG, "Failed to delete check-binary");
                }
            }
        }
    }

    /**
     * Pulls the binary check out of the update file
     *
     * @param updateFile the update file
     * @return true if successfully pulled the checker, false if not
     */
    private boolean pullCheckBinary(File updateFile) {
        return ZipHelpers.pullZipEntry("META-INF/com/amazon/android/check-binary",
                updateFile,
                mContext.getFilesDir() + "/check-binary");
    }

    /**
     * Maps the exit code of the check-binary to a result, throwing on any error code.
     *
     * @param returnCode exit code of the check-binary
     * @param errorMessage last error line printed by the check-binary
     * @throws OTASideloadException raised if the exit code indicates an error
     */
    private void processCheckBinaryResults(final int returnCode, final String errorMessage) throws OTASideloadException {
        // 0 is a success case
        switch (returnCode) {
        case INVALID_ARG_ERROR:
            Log.e(TAG, "Binary check returned invalid argument error:" + errorMessage);
            throw new OTASideloadExceptionUnrecoverable(OTASideloadException.ErrorType.FileValidationError);
        case PACKAGE_CORRUPTED_ERROR:
            Log.e(TAG, "Binary check indicated package corruption: " + errorMessage);
            throw new OTASideloadExceptionUnrecoverable(OTASideloadException.ErrorType.InvalidFile);
        case SYSTEM_CONSISTENCY_ERROR:
            Log.e(TAG, "Binary check indicated file inconsistencies: " + errorMessage);
            throw new OTASideloadExceptionUnrecoverable(OTASideloadException.ErrorType.InvalidFile);
        case WRONG_VERSION_ERROR:
            Log.e(TAG, "Binary check indicates an wrong device version for package" + errorMessage);
            throw new OTASideloadExceptionUnrecoverable(OTASideloadException.ErrorType.InvalidFile);
        case 0:
            Log.i(TAG, "Binary check returned no error codes");
            break;
        default:
            Log.e(TAG, "Unknown Error Occurred, see logcat for details");
            throw new OTASideloadExceptionUnrecoverable(OTASideloadException.ErrorType.Unknown);
        }
    }
}
