/*
 * Reads and writes dynamic configuration through the settings content provider rather than a local
 * file. Each read builds a typed Setting object for the key, waits for SettingsCache to finish any
 * pending sync, and then returns the value. Writes split a "namespace/key" string, where a bare
 * key gets the app-local namespace, into namespace, key and value columns and insert them at
 * SettingsContract.VALUES_CONTENT_URI. Deletes address the row by appending namespace and key to
 * that URI. processDynamicConfigMessage parses a whole message and writes all of its entries with
 * one bulkInsert.
 */
package com.amazon.dcp.settings;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import com.DraroRa.Common.DynamicConfigKeyValueStore;
import com.DraroRa.Common.DynamicConfigParser;
import com.DraroRa.Common.DynamicConfigurationStorage;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A DynamicConfigurationStorage implementation that insulates the caller from the storage database.
 * Note that setting up the data store is the responsibility of the caller.
 */
public class DynamicConfigPreferences extends DynamicConfigurationStorage {
    private final Context mContext;

    public DynamicConfigPreferences(Context context) {
        mContext = context;
    }

    @Override
    public String getString(String key) {
        SettingString setting = new SettingString(key, null);
        // Wait for any pending operation to finish
        SettingsCache.getInstance().waitForPendingSync();
        // The value is read only after the wait, so a sync that is already running completes
        // first.
        return setting.getValue();
    }

    @Override
    public int getNum(String key, int defaultValue) {
        SettingInteger setting = new SettingInteger(key, defaultValue);
        SettingsCache.getInstance().waitForPendingSync();
        return setting.getValue();
    }

    @Override
    public boolean getBool(String key, boolean defaultValue) {
        SettingBoolean setting = new SettingBoolean(key, defaultValue);
        SettingsCache.getInstance().waitForPendingSync();
        return setting.getValue();
    }

    public long getLong(String key, long defaultValue) {
        SettingLong setting = new SettingLong(key, defaultValue);
        SettingsCache.getInstance().waitForPendingSync();
        return setting.getValue();
    }
    
    @Override
    public void setString(String namespaceAndKey, String value) {
        // A malformed key throws IllegalArgumentException here, before anything is inserted. For
        // example, "foo" becomes "<app-local namespace>/foo" and is accepted, but "a/b/c" is
        // rejected.
        Matcher namespaceAndKeyMatcher = parseNamespaceAndKey(namespaceAndKey);
        String namespace = namespaceAndKeyMatcher.group(1);
        String key = namespaceAndKeyMatcher.group(2);
        
        ContentResolver resolver = mContext.getContentResolver();
        ContentValues values = createContentValues(namespace, key, value);
        resolver.insert(SettingsContract.VALUES_CONTENT_URI, values);
    }
    
    private ContentValues createContentValues(String namespace, String key, String value) {
        ContentValues values = new ContentValues();
        values.put("namespace", namespace);
        values.put("key", key);
        values.put("value", value);
        return values;
    }

    @Override
    public void setNum(String key, int value) {
        // Numbers are stored as decimal text. For example, setNum("k", 42) inserts value "42"
        // under the app-local namespace.
        setString(key, Integer.toString(value));
    }

    @Override
    public void setBool(String key, boolean value) {
        setString(key,  Boolean.toString(value));
    }

    public void setLong(String key, long value) {
        setString(key,  Long.toString(value));
    }
    
    @Override
    public void removeValue(String namespaceAndKey) {
        Matcher namespaceAndKeyMatcher = parseNamespaceAndKey(namespaceAndKey);
        String namespace = namespaceAndKeyMatcher.group(1);
        String key = namespaceAndKeyMatcher.group(2);
        
        ContentResolver resolver = mContext.getContentResolver();
        Uri deleteUri = SettingsContract.VALUES_CONTENT_URI;
        // The resulting URI has the form VALUES_CONTENT_URI/namespace/key. No selection is passed,
        // so the path alone identifies the row to delete.
        deleteUri = Uri.withAppendedPath(deleteUri, namespace);
        deleteUri = Uri.withAppendedPath(deleteUri, key);
        resolver.delete(deleteUri, null, null);
    }
    
    @Override
    public void clear() {
    }
    
    private Matcher parseNamespaceAndKey(String key) {
        String input = key;
        // Any key that contains a slash is taken as already namespaced. So "/b" or "a//b" get no
        // prefix and are then rejected by the pattern.
        if (!key.contains("/")) {
            input = SettingsContract.getAppLocalNamespace(mContext) + "/" + key;
        }
        
        Matcher matcher = NAMESPACE_KEY_PATTERN.matcher(input);
        // With this pattern groupCount is always 2, so the matches() test is what decides.
        if (!matcher.matches() || matcher.groupCount() != 2) {
            throw new IllegalArgumentException();
        }
        
        return matcher;
    }
    
    /**
     * Exactly one slash with non-empty text on both sides. "ns/key" matches, while "ns/", "/key"
     * and "a/b/c" do not.
     */
    private static final Pattern NAMESPACE_KEY_PATTERN = Pattern.compile("^([^/]+)/([^/]+)$");

    /**
     * Process a dynamic Configuration Message.
     * @param dynConfigMsg The Dynamic Config message to process
     * @return True if processing was successful
     */
    @Override
    public boolean processDynamicConfigMessage(String dynConfigMsg) {
        DynamicConfigKeyValueStore dynamicConfig =
                new DynamicConfigParser().parse(dynConfigMsg);
        List<ContentValues> newValuesList = new ArrayList<ContentValues>();
        for (int i = 0; i < dynamicConfig.getNumKeys(); i++) {
           String namesapceAndKey  = dynamicConfig.getKey(i);
           String value = dynamicConfig.getValue(i);
           // A bad key throws here, before bulkInsert, so none of the message's entries are
           // written.
           Matcher matcher = parseNamespaceAndKey(namesapceAndKey);
           String namespace = matcher.group(1);
           String key = matcher.group(2);
           newValuesList.add(createContentValues(namespace, key, value));
           
           // The reported size is the byte length of "namespaceAndKey=value" in the platform
           // charset, taken from the key as parsed rather than the prefixed form. For example,
           // "ns/k=v" counts as 6 bytes.
           SettingsMetrics.reportSettingsDownloaded((namesapceAndKey + "=" + value).getBytes().length, namespace);
        }
        
        // Insert into Settings Provider   
        ContentValues[] newValues = new ContentValues[newValuesList.size()];
        newValuesList.toArray(newValues);
        ContentResolver contentResolver = mContext.getContentResolver();
        // All entries go in one call; an empty message inserts an empty array. True is returned
        // without checking how many rows were inserted.
        contentResolver.bulkInsert(SettingsContract.VALUES_CONTENT_URI, newValues);
        return true;
    }
}
