/*
 * Loads classes by name and calls static methods by reflection, turning a missing class into an
 * unchecked IllegalStateException.
 */
package com.baidu.mobads.container.util;

import java.lang.reflect.Method;

public class ReflectionUtil {

    public static Class<?> loadClass(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    public static Object invokeStatic(Class<?> clazz, String name, Class<?>[] types, Object[] args) throws Exception {
        Method method = clazz.getDeclaredMethod(name, types);
        // setAccessible lets private static methods be called; invoke with a null target works
        // only for static methods.
        method.setAccessible(true);
        return method.invoke(null, args);
    }
}
