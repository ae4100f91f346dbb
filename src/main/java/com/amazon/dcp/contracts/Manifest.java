/*
 * Gathers permission names as string constants in one nested class, so code that declares or
 * checks one of these permissions refers to a single spelling instead of repeating the literal.
 * Android matches a permission only by its exact string. Because of that, changing any value here
 * changes which permission is meant, and it no longer matches declarations that still use the old
 * text.
 */
package com.amazon.dcp.contracts;

/**
 * This class contains constant declarations of the permission names used by DCP.
 */
public final class Manifest {

    /**
     * The lower-case class name follows the android.Manifest.permission style, so references read
     * Manifest.permission.NAME.
     */
    public static final class permission {

        /**
         * The CONTROLLER name sits under the ota prefix, like the other update-related names
         * further down.
         */
        public static final String CONTROLLER = "com.amazon.dcp.ota.permission.CONTROLLER";
        public static final String DISPLAY_OTA_STATUS =                             "com.amazon.dcp.permission.DISPLAY_OTA_STATUS";
        public static final String DISPLAY_PREFERENCE_UI =                          "com.amazon.dcp.permission.DISPLAY_PREFERENCE_UI";

        /**
         * From here the names are grouped by the segment after the dcp prefix, such as config,
         * messaging and download, which keeps related permissions apart from the general ones.
         */
        public static final String DYN_CONFIG_VALUES_UPDATED =                      "com.amazon.dcp.config.permission.DYN_CONFIG_VALUES_UPDATED";
        public static final String HANDLE_DEVICE_MESSAGE =                          "com.amazon.dcp.messaging.permission.HANDLE_DEVICE_MESSAGE";
        public static final String HANDLE_DOWNLOAD_COMPLETE =                       "com.amazon.dcp.download.permission.HANDLE_DOWNLOAD_COMPLETE";
        public static final String INITIATE_DEVICE_MESSAGING =                      "com.amazon.dcp.messaging.permission.INITIATE_DEVICE_MESSAGING";
        public static final String INITIATE_HANDLE_DEVICE_MESSAGE =                 "com.amazon.dcp.messaging.permission.INITIATE_HANDLE_DEVICE_MESSAGE";
        public static final String INSTALL_NOW =                                    "com.amazon.dcp.ota.permission.INSTALL_NOW";
        /**
         * INSTALL_OS and INSTALL_PACKAGES carry a com.android prefix unlike their neighbours.
         * Since matching is exact, code must use these constants rather than rebuild the names
         * from the common prefix.
         */
        public static final String INSTALL_OS =                             "com.android.amazon.dcp.ota.permission.INSTALL_OS";
        public static final String INSTALL_PACKAGES =                             "com.android.amazon.dcp.ota.permission.INSTALL_PACKAGES";
        public static final String METRICS_PERMISSION =                             "com.amazon.dcp.metrics.permission.METRICS_PERMISSION";
        public static final String MONITOR_APP_STATE =                              "com.amazon.dcp.ota.permission.MONITOR_APP_STATE";
        public static final String MONITOR_OTA_UPDATES =                            "com.amazon.dcp.ota.permission.MONITOR_OTA_UPDATES";
        public static final String PROCESS_UPDATES =                                "com.amazon.dcp.ota.permission.PROCESS_UPDATES";
        public static final String QUERY_PENDING_UPDATES =                          "com.amazon.dcp.ota.permission.QUERY_PENDING_UPDATES";
        public static final String QUEUE_MESSAGE =                                  "com.amazon.dcp.messaging.permission.QUEUE_MESSAGE";

        /**
         * Reading is granted separately from WRITE_SETTINGS. Holding one of these permissions
         * gives nothing for the other.
         */
        public static final String READ_SETTINGS =                                  "com.amazon.dcp.settings.permission.READ_SETTINGS";

        public static final String SERVICE_BROADCASTS =                             "com.amazon.dcp.messaging.permission.SERVICE_BROADCASTS";
        public static final String SET_PREFERENCES =                                "com.amazon.dcp.permission.SET_PREFERENCES";
        public static final String SET_SPH_SCHEDULE =                               "com.amazon.dcp.messaging.permission.SET_SPH_SCHEDULE";

        /**
         * These names carry no sub-segment, so they share the plain permission prefix with
         * DISPLAY_OTA_STATUS and SET_PREFERENCES.
         */
        public static final String SSO_DATA_MIGRATION =                             "com.amazon.dcp.permission.SSO_DATA_MIGRATION";
        public static final String START_TPH =                                      "com.amazon.dcp.tph.permission.START_TPH";
        public static final String UPDATE_FILES_LOOKUP =                            "com.amazon.dcp.ota.permission.UPDATE_FILES_LOOKUP";
        public static final String UPLOAD_INVENTORY =                               "com.amazon.dcp.ota.permission.UPLOAD_INVENTORY";
        public static final String USE_AMAZON_ACCOUNT_REGISTRAR =                   "com.amazon.dcp.permission.USE_AMAZON_ACCOUNT_REGISTRAR";
        public static final String WRITE_SETTINGS =                                 "com.amazon.dcp.settings.permission.WRITE_SETTINGS";
    }

}
