/*
 * Looks up fields, methods and constructors by invoking methods of Class through Method handles
 * that the static initializer gets with Class.getDeclaredMethod. It falls back to ReflectCache
 * when a handle is missing, when the invoke throws, or when it returns null. Each member found by
 * the handle route is made accessible before it is returned. Errors from that route are logged as
 * warnings and are not thrown.
 */
package com.bytedance.pangle.reflect.lookup;

import com.bytedance.pangle.log.ZeusLogger;
import com.bytedance.pangle.reflect.cache.ReflectCache;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

public final class ReflectLookup {
    private static short[] encryptedChars = {7934, 7932, 7917, 7901, 7932, 7930, 7925, 7928, 7915, 7932, 7933, 7903, 7920, 7932,
            7925, 7933, 7152, 7154, 7139, 7123, 7154, 7156, 7163, 7158, 7141, 7154, 7155, 7130, 7154, 7139, 7167, 7160,
            7155, 3623, 3621, 3636, 3588, 3621, 3619, 3628, 3617, 3634, 3621, 3620, 3587, 3631, 3630, 3635, 3636, 3634,
            3637, 3619, 3636, 3631, 3634, 7887, 7878, 7899, 7911, 7880, 7876, 7884, 290, 285, 269, 267, 343, 273, 278,
            273, 268, 295, 264, 281, 278, 287, 276, 285, 2439, 2476, 2486, 2465, 2479, 2470, 2449, 2470, 2469, 2479,
            2470, 2464, 2487, 2476, 2481, 2474, 2477, 2474, 2487, 2531, 2469, 2466, 2474, 2479, 2470, 2471, 518, 557,
            567, 544, 558, 551, 528, 551, 548, 558, 551, 545, 566, 557, 560, 7366, 7364, 7381, 7394, 7374, 7375, 7378,
            7381, 7379, 7380, 7362, 7381, 7374, 7379, 7297, 7300, 7378, 7325, 7368, 7375, 7368, 7381, 7327, 7300, 7378,
            7297, 7367, 7360, 7368, 7373, 7364, 7365, 7297, 7296, 7296, 7296, 7541, 7498, 7514, 7516, 7536, 7519, 7502,
            7489, 7496, 7491, 7498, 9606, 9645, 9655, 9632, 9646, 9639, 9616, 9639, 9636, 9646, 9639, 9633, 9654, 9645,
            9648, 7834, 7832, 7817, 7867, 7828, 7832, 7825, 7833, 7901, 7896, 7822, 7902, 7896, 7822, 7901, 7835, 7836,
            7828, 7825, 7832, 7833, 7901, 7900, 7900, 7900, 4628, 4651, 4667, 4669, 4625, 4670, 4655, 4640, 4649, 4642,
            4651, 9326, 9285, 9311, 9288, 9286, 9295, 9336, 9295, 9292, 9286, 9295, 9289, 9310, 9285, 9304, 1266, 1264,
            1249, 1240, 1264, 1249, 1277, 1274, 1265, 1205, 1200, 1254, 1206, 1200, 1254, 1205, 1267, 1268, 1276, 1273,
            1264, 1265, 1205, 1204, 1204, 1204, 8387, 8444, 8428, 8426, 8390, 8425, 8440, 8439, 8446, 8437, 8444};
    /**
     * A handle to a Class method that takes one String. It is invoked with the target class as the
     * receiver and stays null if the initializer failed.
     */
    private static Method getDeclaredFieldMethod;
    private static Method getDeclaredMethodMethod;
    private static Method getDeclaredConstructorMethod;
    private static Method getDeclaredMethodByNameMethod;

    public static Field findField(Class<?> cls, String fieldName) {
        Field field = null;
        Method method = getDeclaredFieldMethod;
        if (method != null) {
            try {
                // The first argument to invoke is the receiver, so the lookup runs against cls
                // itself.
                field = (Field) method.invoke(cls, fieldName);
                if (field != null) {
                    field.setAccessible(true);
                }
            } catch (Throwable throwable) {
                ZeusLogger.w(decryptString(206, 217, 4686),
                        decryptString(166, 181, 9666)
                                + String.format(decryptString(181, 206, 7933), cls.getName(), fieldName), throwable);
            }
        }

        // This point is reached with null both when the handle is missing and when the invoke
        // threw, so ReflectCache covers both cases.
        if (field != null) {
            return field;
        }
        return ReflectCache.findField(cls, fieldName);
    }

    public static Method findMethod(Class<?> cls, String methodName, Class<?>... parameterTypes) {
        Method method = null;

        Method method2 = getDeclaredMethodMethod;
        if (method2 != null) {
            try {
                // With two arguments given, the parameterTypes array is passed as one argument,
                // matching the handle's (String, Class[]) signature.
                method = (Method) method2.invoke(cls, methodName, parameterTypes);
                if (method != null) {
                    method.setAccessible(true);
                }
            } catch (Throwable throwable) {
                ZeusLogger.w(decryptString(258, 269, 8345),
                        decryptString(217, 232, 9258)
                                + String.format(decryptString(232, 258, 1173), cls.getName(), methodName), throwable);
            }
        }

        if (method != null) {
            return method;
        }
        // ReflectCache keys this lookup by name and parameter type names, so a repeated miss here
        // still reaches its cache.
        return ReflectCache.findMethod(cls, methodName, parameterTypes);
    }

    public static Constructor findConstructor(Class<?> cls, Class<?>... parameterTypes) {
        Constructor constructor = null;

        Method method = getDeclaredConstructorMethod;
        if (method != null) {
            try {
                // The array is wrapped in Object[] so that invoke receives it as one Class[]
                // argument. Passing it bare would make its elements the separate varargs arguments
                // of invoke.
                constructor = (Constructor) method.invoke(cls, new Object[]{parameterTypes});
                if (constructor != null) {
                    constructor.setAccessible(true);
                }
            } catch (Throwable throwable) {
                ZeusLogger.w(decryptString(155, 166, 7471),
                        decryptString(104, 119, 578)
                                + String.format(decryptString(119, 155, 7329), cls.getName(), 1), throwable);
            }
        }

        if (constructor != null) {
            return constructor;
        }
        return ReflectCache.findConstructor(cls, parameterTypes);
    }

    static {
        // The handles are fetched in order. If one lookup throws, the ones after it stay null, and
        // the matching find methods go straight to ReflectCache.
        try {
            // 初始化几种常用的反射手段，便于在需要的时候使用
            getDeclaredFieldMethod = Class.class.getDeclaredMethod(decryptString(0, 16, 7833), String.class);
            getDeclaredMethodMethod = Class.class.getDeclaredMethod(decryptString(16, 33, 7063), String.class, Class[].class);
            getDeclaredConstructorMethod = Class.class.getDeclaredMethod(decryptString(33, 55, 3648), Class[].class);
            // This handle's Class method takes only a String.
            getDeclaredMethodByNameMethod = Class.class.getDeclaredMethod(decryptString(55, 62, 7849), String.class);
        } catch (Throwable throwable) {
            // The failure is reported and not rethrown, so the class still loads and every find
            // method keeps its ReflectCache fallback.
            ZeusLogger.errReport(decryptString(62, 78, 376), decryptString(78, 104, 2499), throwable);
        }
    }

    // Decodes a slice of the XOR-encoded character table.
    private static String decryptString(int start, int end, int key) {
        char[] chars = new char[end - start];
        for (int i = 0; i < end - start; i++) {
            // Entry start + i XORed with the key gives character i of the result, so a slice of
            // length end - start gives a string of that length.
            chars[i] = (char) (encryptedChars[start + i] ^ key);
        }
        return new String(chars);
    }
}
