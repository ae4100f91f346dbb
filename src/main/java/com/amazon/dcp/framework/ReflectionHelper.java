package com.amazon.dcp.framework;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Reaches methods the platform hides from the SDK.
 */
public class ReflectionHelper {
    /**
     * Finds a no-argument method by name in the class or its superclasses, whatever its access.
     * @return the method, or null if there is none
     */
    public Method getHiddenMethod(Class<?> type, String name) {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterTypes().length == 0) {
                    m.setAccessible(true);
                    return m;
                }
            }
        }
        return null;
    }

    /**
     * Calls a no-argument method on the receiver.
     * @throws InvocationTargetException also when the method is null (not found), with a
     *         NoSuchMethodException as the cause
     */
    public Object invoke(Method method, Object receiver) throws IllegalAccessException, InvocationTargetException {
        if (method == null) {
            throw new InvocationTargetException(new NoSuchMethodException());
        }
        return method.invoke(receiver);
    }
}
