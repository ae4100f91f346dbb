package com.DraroRa.Metrics;

import android.net.Uri;

import com.DraroRa.Common.HttpVerb;
import com.DraroRa.Common.SoftwareVersion;
import com.DraroRa.Common.WebRequest;
import com.amazon.dcp.settings.SettingString;

/**
 * Unsigned POST of one DET upload file to the metrics upload service (setting metrics_upload_url,
 * or the url a todo names). The body is getUploadRequestBodyHeader followed by the file.
 */
public class UploadMetricsRequest {
    private static final SettingString URL = new SettingString("metrics_upload_url",
            "https://device-metrics.example/DeviceEventProxy/UploadMetrics");

    private String mKey;
    private String mUrl;
    private String mSerialNumber;
    private String mDeviceType;
    private SoftwareVersion mSoftwareVersion;

    public void setKey(String key) { mKey = key; }
    public void setUrl(String url) { mUrl = url; }
    public void setAnonymousSerialNumber(String serialNumber) { mSerialNumber = serialNumber; }
    public void setDeviceType(String deviceType) { mDeviceType = deviceType; }
    public void setSoftwareVersion(SoftwareVersion version) { mSoftwareVersion = version; }

    /** Null without a key. */
    public WebRequest getWebRequest() {
        if (mKey == null) {
            return null;
        }
        Uri.Builder url = Uri.parse(mUrl != null ? mUrl : URL.getValue()).buildUpon()
                .appendQueryParameter("key", mKey);
        if (mSoftwareVersion != null) {
            url.appendQueryParameter("softwareVersion", mSoftwareVersion.getString());
        }
        if (mSerialNumber != null) {
            url.appendQueryParameter("deviceSerialNumber", mSerialNumber);
        }
        if (mDeviceType != null) {
            url.appendQueryParameter("deviceType", mDeviceType);
        }
        WebRequest request = new WebRequest();
        request.setAuthenticationRequired(false);
        request.setUrl(url.build().toString());
        request.setVerb(HttpVerb.HttpVerbPost);
        request.setHeader("Content-Type", "application/octet-stream");
        return request;
    }

    /** The text line put before the uploaded file: its encoding and length. */
    public String getUploadRequestBodyHeader(long length, MetricsContentEncoding encoding) {
        return "encoding=" + (encoding == MetricsContentEncoding.MetricEncodingGZIP ? "gzip" : "none")
                + "&length=" + length + "\n";
    }
}
