package com.amazon.dcp.framework;

import android.os.IBinder;
import android.os.ServiceManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Reaches the hidden encryption state of the platform mount service ("mount") by reflection.
 * Served as "dcp_mount".
 */
public class MountServiceWrapper {
    static final String SERVICE_NAME = "mount";
    static final String DESCRIPTOR = "android.os.storage.IStorageManager";

    /**
     * @return the encryption state the mount service reports (1 = not encrypted)
     * @throws InvocationTargetException if the service is absent, lacks the call, or the call fails
     */
    public int getEncryptionState() throws IllegalAccessException, InvocationTargetException {
        IBinder binder = ServiceManager.getService(SERVICE_NAME);
        if (binder == null) {
            throw new InvocationTargetException(new IllegalStateException("No mount service"));
        }
        try {
            Object service = binder.queryLocalInterface(DESCRIPTOR);
            if (service == null) {
                service = Class.forName(DESCRIPTOR + "$Stub").getMethod("asInterface", IBinder.class)
                        .invoke(null, binder);
            }
            Method method = service.getClass().getMethod("getEncryptionState");
            method.setAccessible(true);
            return ((Number) method.invoke(service)).intValue();
        } catch (ClassNotFoundException e) {
            throw new InvocationTargetException(e);
        } catch (NoSuchMethodException e) {
            throw new InvocationTargetException(e);
        }
    }
}
