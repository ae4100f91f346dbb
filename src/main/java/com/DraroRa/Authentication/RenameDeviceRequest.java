package com.DraroRa.Authentication;

import com.DraroRa.Common.HttpVerb;
import com.DraroRa.Common.WebRequest;
import com.amazon.dcp.settings.SettingString;

/**
 * Signed POST of the new device name, as XML, to the rename device service (setting
 * rename_device_url).
 */
public class RenameDeviceRequest {
    private static final int MAX_NAME_LENGTH = 64;
    private static final SettingString URL = new SettingString("rename_device_url",
            "https://device-service.example/renameDevice");

    private String mDeviceName;

    /** False, keeping the old name, for a name that is null, blank or longer than 64 characters. */
    public boolean setDeviceName(String deviceName) {
        if (deviceName == null || deviceName.trim().length() == 0 || deviceName.length() > MAX_NAME_LENGTH) {
            return false;
        }
        mDeviceName = deviceName;
        return true;
    }

    public WebRequest getWebRequest() {
        WebRequest request = new WebRequest();
        request.setAuthenticationRequired(true);
        request.setUrl(URL.getValue());
        request.setVerb(HttpVerb.HttpVerbPost);
        request.setHeader("Content-Type", "text/xml");
        request.setBody("<?xml version=\"1.0\" encoding=\"UTF-8\"?><request><parameters><deviceName>"
                + escape(mDeviceName) + "</deviceName></parameters></request>");
        return request;
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
