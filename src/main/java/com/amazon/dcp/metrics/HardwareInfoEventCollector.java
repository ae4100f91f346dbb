/*
 * Writes a snapshot of device settings to a log writer: system and music volume levels, device
 * details gathered by DeviceDetailsCollector, and Wi-Fi state, connection and DHCP data when
 * setIncludeRadioData(true) was called beforehand. Each group is written under its own component
 * name. A missing system service is written as an error line, and the remaining groups are still
 * collected. The result is always labelled HardwareSettings with High priority.
 */
package com.amazon.dcp.metrics;

import android.content.Context;
import android.media.AudioManager;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.DraroRa.Metrics.LogLevel;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Collector used to retrieve device hardware specific information.
 */
public class HardwareInfoEventCollector extends DeviceEventCollector
{
    private final Context mContext;
    /**
     * Off by default, so Wi-Fi data is collected only after setIncludeRadioData(true).
     */
    private boolean mIncludeRadioData = false;

    public HardwareInfoEventCollector(Context context)
    {
        super("HardwareInfo", context);
        this.mContext = context;
    }

    /**
     * Sets the flag that determines whether or not to collect radio-related information.
     * @param b Flag set to true indicates radio data should be collected.
     */
    public void setIncludeRadioData(boolean b)
    {
        this.mIncludeRadioData = b;
    }

    @Override
    public DeviceEventUploadCache.EntryInfo writeEventRecords(DetLogWriter writer) throws IOException
    {
        AudioManager audioManager = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager == null)
        {
            writeError(writer, "Error getting audio manager");
        }
        else
        {
            HashMap<String, String> audioData = new HashMap<String, String>();

            int systemVolume = audioManager.getStreamVolume(AudioManager.STREAM_SYSTEM);
            int systemMaxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_SYSTEM);
            audioData.put("SystemVolume", Integer.toString(systemVolume));
            audioData.put("SystemMaxVolume", Integer.toString(systemMaxVolume));

            int musicVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            int musicMaxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            audioData.put("MusicVolume", Integer.toString(musicVolume));
            audioData.put("MusicMaxVolume", Integer.toString(musicMaxVolume));

            // The four audio values go out together through the map overload of writeLine, unlike
            // the one-line-per-entry output of dumpStringMap.
            writer.writeLine("AudioSettings", audioData);
        }

        HashMap<String, String> deviceData = new HashMap<String, String>();
        // DeviceDetailsCollector fills the map passed in; its entries are then written one per
        // line under DeviceDetails.
        DeviceDetailsCollector.collect(mContext, deviceData);

        dumpStringMap(writer, "DeviceDetails", deviceData);

        if (this.mIncludeRadioData)
        {
            WifiManager wifiManager = (WifiManager)mContext.getSystemService(Context.WIFI_SERVICE);
            if (wifiManager == null)
            {
                writeError(writer, "Error getting wifi manager");
            }
            else
            {
                HashMap<String, String> wifiData = new HashMap<String, String>();
                String wifiStateStr;

                int wifiState = wifiManager.getWifiState();
                WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();

                // Any state value outside the four handled constants is written as UNKNOWN.
                switch (wifiState)
                {
                    case WifiManager.WIFI_STATE_DISABLED:
                    {
                        wifiStateStr = "DISABLED";
                        break;
                    }
                    case WifiManager.WIFI_STATE_DISABLING:
                    {
                        wifiStateStr = "DISABLING";
                        break;
                    }
                    case WifiManager.WIFI_STATE_ENABLED:
                    {
                        wifiStateStr = "ENABLED";
                        break;
                    }
                    case WifiManager.WIFI_STATE_ENABLING:
                    {
                        wifiStateStr = "ENABLING";
                        break;
                    }
                    default:
                    {
                        wifiStateStr = "UNKNOWN";
                        break;
                    }
                }
                wifiData.put("WifiState", wifiStateStr);

                // Connection fields are added only when getConnectionInfo returns an object;
                // otherwise only WifiState and any DHCP fields are written.
                if (wifiInfo != null)
                {
                    wifiData.put("SSID", wifiInfo.getSSID());
                    wifiData.put("BSSID", wifiInfo.getBSSID());
                    wifiData.put("MacAddress", wifiInfo.getMacAddress());
                    wifiData.put("RSSI", Integer.toString(wifiInfo.getRssi()));
                    wifiData.put("IPAddress", ipAddressToString(wifiInfo.getIpAddress()));
                    wifiData.put("LinkSpeed", Integer.toString(wifiInfo.getLinkSpeed()));
                    wifiData.put("SupplicantState", wifiInfo.getSupplicantState().toString());
                }

                if (dhcpInfo != null)
                {
                    wifiData.put("DNS1", ipAddressToString(dhcpInfo.dns1));
                    wifiData.put("DNS2", ipAddressToString(dhcpInfo.dns2));
                    wifiData.put("Gateway", ipAddressToString(dhcpInfo.gateway));
                    wifiData.put("NetworkMask", ipAddressToString(dhcpInfo.netmask));
                    wifiData.put("DHCPServerAddress", ipAddressToString(dhcpInfo.serverAddress));
                }

                dumpStringMap(writer, "WifiData", wifiData);
            }
        }

        // The same label is returned whether or not a manager was missing.
        return new DeviceEventUploadCache.EntryInfo("HardwareSettings", DeviceEventUploadCache.UploadPriority.High);
    }

    /**
     * Writes one key=value line per map entry under componentName, such as WifiState=ENABLED;
     * HashMap iteration order is unspecified, so line order can differ between runs.
     */
    private static void dumpStringMap(DetLogWriter writer, String componentName, Map<String,String> dataMap)
            throws IOException
    {
        for (Map.Entry<String, String> dataEntry : dataMap.entrySet())
        {
            String logMessage = String.format("%s=%s", dataEntry.getKey(), dataEntry.getValue());

            writer.writeLine(componentName, logMessage);
        }
    }

    private static void writeError(DetLogWriter writer, String errMessage) throws IOException
    {
        // Error lines go under the CollectionError component at error level, so a missing manager
        // shows up in the log instead of aborting the collection.
        writer.writeLine(LogLevel.LogLevelError, "CollectionError", errMessage);
    }

    private static String ipAddressToString(int ipAddress)
    {
        // The int's low byte is the first octet, so 0x0100A8C0 gives 192.168.0.1. Masking with
        // 0xff after each shift removes the sign bits that >> copies in when the top octet is 128
        // or more.
        return String.format("%d.%d.%d.%d",
            (ipAddress & 0xff),
            (ipAddress >> 8 & 0xff),
            (ipAddress >> 16 & 0xff),
            (ipAddress >> 24 & 0xff));
    }
}
