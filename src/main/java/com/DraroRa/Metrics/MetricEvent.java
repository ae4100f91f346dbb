package com.DraroRa.Metrics;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * One DET event line:
 * {@code yyMMdd:HHmmss domain:component:level:package:name:key=value;key=value:free text}.
 * Setters return false for a value that can't go into a line (null, or a line break).
 */
public class MetricEvent {

    /** Broken-down time like C's struct tm: year since 1900, month 0-11. */
    public static class StructTm {
        public int tm_year;
        public int tm_mon;
        public int tm_mday;
        public int tm_hour;
        public int tm_min;
        public int tm_sec;
    }

    private String mDomain;
    private String mComponent;
    private String mPackage;
    private String mName;
    private String mFreeText;
    private Integer mSoftwareVersion;
    private Long mSoftwareInventoryId;
    private LogLevel mLevel;
    private StructTm mTime;
    /** Every pair in the order added; a key may come more than once (the timings of one timer). */
    private final List<Map.Entry<String, String>> mExtendedData = new ArrayList<Map.Entry<String, String>>();

    private static boolean valid(String value) {
        return value != null && value.indexOf('\n') < 0 && value.indexOf('\r') < 0;
    }

    /** Fields of the colon-separated head may not hold ':' either. */
    private static boolean validField(String value) {
        return valid(value) && value.indexOf(':') < 0;
    }

    public boolean setDomain(String domain) { mDomain = domain; return validField(domain); }
    public boolean setComponent(String component) { mComponent = component; return validField(component); }
    public boolean setPackage(String pkg) { mPackage = pkg; return validField(pkg); }
    public boolean setName(String name) { mName = name; return validField(name); }
    public boolean setFreeText(String text) { mFreeText = text; return valid(text); }
    public boolean setSoftwareVersion(Integer version) { mSoftwareVersion = version; return version != null; }
    public boolean setSoftwareInventoryHeaderId(Long id) { mSoftwareInventoryId = id; return id != null; }
    public boolean setLevel(LogLevel level) { mLevel = level; return level != null; }
    public boolean setTime(StructTm time) { mTime = time; return time != null; }

    public boolean addExtendedData(String key, String value) {
        if (!validField(key) || !validField(value) || key.indexOf('=') >= 0 || key.indexOf(';') >= 0) {
            return false;
        }
        mExtendedData.add(new AbstractMap.SimpleImmutableEntry<String, String>(key, value));
        return true;
    }

    public String getDomain() { return mDomain; }
    public String getComponent() { return mComponent; }
    public String getPackage() { return mPackage; }
    public String getName() { return mName; }
    public StructTm getTime() { return mTime; }
    public Integer getSoftwareVersion() { return mSoftwareVersion; }
    public Long getSoftwareInventoryId() { return mSoftwareInventoryId; }

    /** The line with its "\n", or null without time, domain, component, or any of name and free text. */
    public String getFormattedEvent() {
        if (mTime == null || !validField(mDomain) || !validField(mComponent)
                || (!validField(mName) && !valid(mFreeText))) {
            return null;
        }
        StringBuilder sb = new StringBuilder(String.format(Locale.US, "%02d%02d%02d:%02d%02d%02d ",
                mTime.tm_year % 100, mTime.tm_mon + 1, mTime.tm_mday, mTime.tm_hour, mTime.tm_min, mTime.tm_sec));
        sb.append(mDomain).append(':').append(mComponent).append(':');
        sb.append(mLevel == null ? "" : mLevel.getCode()).append(':');
        sb.append(validField(mPackage) ? mPackage : "").append(':');
        sb.append(validField(mName) ? mName : "").append(':');
        String sep = "";
        for (Map.Entry<String, String> e : mExtendedData) {
            sb.append(sep).append(e.getKey()).append('=').append(e.getValue().replace(";", ","));
            sep = ";";
        }
        sb.append(':');
        if (valid(mFreeText)) {
            sb.append(mFreeText);
        }
        return sb.append('\n').toString();
    }
}
