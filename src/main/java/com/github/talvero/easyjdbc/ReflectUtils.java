package com.github.talvero.easyjdbc;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * Reflection helpers for rowToObject: beans are created through their no-argument constructor
 * and filled through their setters.
 */
public class ReflectUtils {

    public static <T> T instanceClass(Class<T> clazz) {
        try {
            return clazz.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Keyed by the property name the setter names: "setAuthorName" becomes "authorName".
     */
    public static Map<String, Method> getSetterMethods(Class<?> clazz) {
        Map<String, Method> setterMethods = new HashMap<>();
        for (Method method : clazz.getMethods()) {
            String name = method.getName();
            if (name.length() > 3 && name.startsWith("set") && method.getParameterCount() == 1) {
                setterMethods.put(name.substring(3, 4).toLowerCase() + name.substring(4), method);
            }
        }
        return setterMethods;
    }

    public static void invokeMethod(Method method, Object obj, Object value) {
        try {
            method.invoke(obj, value);
        } catch (IllegalAccessException | InvocationTargetException e) {
            throw new RuntimeException(e);
        }
    }
}
