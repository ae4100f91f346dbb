package com.amazon.dcp.ota;

import android.util.Log;

import com.amazon.org.apache.commons.codec.digest.DigestUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Abstracts some of the MD5 checksum logic to get more logging and make calling classes more
 * readable.
 */
public final class MD5Helper {

    private MD5Helper() {
        // Empty constructor to prevent instantiation, since this is only a static helper class
    }

    private static final String TAG = MD5Helper.class.toString();
    /**
     * @param file with null checked contents, not null
     * @return the file's MD5 checksum, should not be null
     */
    public static String getMD5(File file) {
        String md5 = "md5 unavailable";
        InputStream is = null;
        try {
            is = new FileInputStream(file);

            md5 = DigestUtils.md5Hex(is);

        } catch (FileNotFoundException e) {
            Log.e(TAG, "File could not be found " , e);
        } catch (IOException e) {
            Log.e(TAG, "Error opening file ", e);
        } finally {
            if(null != is){
                try {
                    is.close();
                } catch (IOException e) {
                    Log.e(TAG, "Error closing input stream", e);
                }
            }
        }

        return md5;
    }

    /**
     * Compares the file's MD5 checksum to the given value.
     *
     * @param file not null
     * @param expectedMD5 not null, null check may be done by calling function
     * @return true if file's MD5 checksum equals the given value, otherwise false
     */
    public static boolean verifyMD5(File file, String expectedMD5) {
        return expectedMD5.equals(getMD5(file));
    }

}
