package com.bytedance.pangle.util;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;

/**
 * Replacement for the plugin framework's method helper (outside code): finds declared methods,
 * public or not, up the class hierarchy and invokes them.
 */
public final class MethodUtils {
    public static Object invokeStaticMethod(Class<?> cls, String name, Object... args) throws Exception {
        for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
            for (Method method : c.getDeclaredMethods()) {
                if (method.getName().equals(name) && Modifier.isStatic(method.getModifiers())
                        && method.getParameterTypes().length == args.length) {
                    method.setAccessible(true);
                    return method.invoke(null, args);
                }
            }
        }
        throw new NoSuchMethodException(cls.getName() + "." + name);
    }

    public static Object invokeMethod(Object target, String name, Object[] args, Class<?>[] types) throws Exception {
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            for (Method method : c.getDeclaredMethods()) {
                if (method.getName().equals(name) && Arrays.equals(method.getParameterTypes(), types)) {
                    method.setAccessible(true);
                    return method.invoke(target, args);
                }
            }
        }
        throw new NoSuchMethodException(target.getClass().getName() + "." + name);
    }
}
