package com.bytedance.pangle.util;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Replacement for the plugin framework's field helper (outside code): declared fields up the
 * class hierarchy, made accessible.
 */
public final class FieldUtils {
    public static Field getField(Class<?> cls, String name) {
        for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException | RuntimeException ignored) {
            }
        }
        return null;
    }

    /** A Class target names a static field of that class. */
    public static void writeField(Object target, String name, Object value) throws Exception {
        boolean isStatic = target instanceof Class;
        Field field = getField(isStatic ? (Class<?>) target : target.getClass(), name);
        if (field == null || isStatic != Modifier.isStatic(field.getModifiers())) {
            throw new NoSuchFieldException(name);
        }
        field.set(isStatic ? null : target, value);
    }
}
