/*
 * Lazily gets one object by loading a class whose name is decoded from the character table and
 * calling one of its static methods by reflection, then keeps the result in a volatile static
 * field. The first lookup runs under double-checked locking on the class object. If that call
 * returns null on a thread other than the main one, the caller posts a task to the main looper
 * that repeats the call there and then notifies, while the caller waits on the same class lock for
 * at most five seconds. Failures are logged through ZeusLogger and not thrown, so callers may
 * receive null.
 */
package com.bytedance.pangle.env;

import android.os.Handler;
import android.os.Looper;

import com.bytedance.pangle.log.ZeusLogger;
import com.bytedance.pangle.util.MethodUtils;

public class MainLooperInstance {

    /**
     * 目标 `Class`。
     */
    private static Class targetClass;

    /**
     * 代表类实例。
     */
    private static volatile Object instance;

    /**
     * Each decryptString call picks a slice of this table and pairs it with its own key, so the
     * indices and keys at the call sites must change together with the table.
     */
    private static short[] encryptedChars = {8514, 8525, 8519, 8529, 8524, 8522, 8519, 8461, 8514, 8531, 8531, 8461, 8546, 8512,
            8535, 8522, 8533, 8522, 8535, 8538, 8567, 8523, 8529, 8518, 8514, 8519, 2285, 2299, 2300, 2300, 2283, 2272,
            2298, 2255, 2285, 2298, 2279, 2296, 2279, 2298, 2295, 2266, 2278, 2300, 2283, 2287, 2282, 7029, 6986, 7002,
            7004, 7024, 7007, 6990, 6977, 6984, 6979, 6986, 7435, 7465, 7486, 7459, 7484, 7459, 7486, 7475, 7454, 7458,
            7480, 7471, 7467, 7470, 7426, 7471, 7462, 7482, 7471, 7480, 7530, 7465, 7487, 7480, 7480, 7471, 7460, 7486,
            7435, 7465, 7486, 7459, 7484, 7459, 7486, 7475, 7454, 7458, 7480, 7471, 7467, 7470, 7530, 7459, 7460, 7486,
            7471, 7480, 7480, 7487, 7482, 7486, 7471, 7470, 7439, 7474, 7465, 7471, 7482, 7486, 7459, 7461, 7460, 7530,
            7468, 7467, 7459, 7462, 7471, 7470, 7524, 2836, 2859, 2875, 2877, 2833, 2878, 2863, 2848, 2857, 2850, 2859,
            4417, 4451, 4468, 4457, 4470, 4457, 4468, 4473, 4436, 4456, 4466, 4453, 4449, 4452, 4424, 4453, 4460, 4464,
            4453, 4466, 4384, 4451, 4469, 4466, 4466, 4453, 4462, 4468, 4417, 4451, 4468, 4457, 4470, 4457, 4468, 4473,
            4436, 4456, 4466, 4453, 4449, 4452, 4384, 4454, 4449, 4457, 4460, 4453, 4452, 4398};

    /**
     * 获取实例对象。
     *
     * @return 返回目标 `Class` 对应的实例。
     */
    public static final Object getInstance() {
        // Fast path: because the field is volatile, a thread that sees a non-null value can return
        // it without taking the lock.
        if (instance == null) {
            try {
                synchronized (MainLooperInstance.class) {
                    // Checked again inside the lock so that only one of several racing threads
                    // makes the reflective call.
                    if (instance == null) {
                        if (targetClass == null) {
                            // 如果目标 `Class` 类对象不存在，则加载。
                            targetClass = Class.forName(decryptString(0, 26, 8483));
                        }

                        // 调用目标类的静态方法获取实例。
                        instance = MethodUtils.invokeStaticMethod(targetClass, decryptString(26, 47, 2190));
                    }

                    // The retry is skipped on the main thread itself: posting and then waiting
                    // there would block the very looper that has to run the task.
                    if (instance == null && Looper.myLooper() != Looper.getMainLooper()) {
                        // 如果非主线程中调用，需要处理同步问题。
                        Object lock = MainLooperInstance.class;
                        // The task takes the class lock only to notify, and the caller releases
                        // that lock while it waits. It notifies in finally whether or not the call
                        // succeeded.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            // This table belongs to the task and is decoded by the task's own
                            // decryptString, using the keys passed in run.
                            private static short[] encryptedChars = {-26624, -26602, -26607, -26607, -26618, -26611, -26601, -26590,
                                    -26624, -26601, -26614, -26603, -26614, -26601, -26598, -26569, -26613, -26607,
                                    -26618, -26622, -26617, -22303, -22306, -22322, -22328, -22300, -22325, -22310,
                                    -22315, -22308, -22313, -22306, -22456, -22422, -22403, -22432, -22401, -22432,
                                    -22403, -22416, -22435, -22431, -22405, -22420, -22424, -22419, -22463, -22420,
                                    -22427, -22407, -22420, -22405, -22487, -22428, -22424, -22432, -22425, -22487,
                                    -22427, -22426, -22426, -22407, -22420, -22405, -22487, -22432, -22425, -22401,
                                    -22426, -22430, -22420, -22487, -22422, -22404, -22405, -22405, -22420, -22425,
                                    -22403, -22456, -22422, -22403, -22432, -22401, -22432, -22403, -22416, -22435,
                                    -22431, -22405, -22420, -22424, -22419, -22487, -22417, -22424, -22432, -22427,
                                    -22420, -22419, -22489};

                            @Override
                            public final void run() {
                                // Runs on the main thread and writes the shared volatile field, so
                                // the waiting caller sees the value when it wakes.
                                try {
                                    // 在主线程中调用目标类的静态方法获取实例。
                                    instance = MethodUtils.invokeStaticMethod(targetClass, decryptString(0, 21, -26525));
                                } catch (Exception exception) {
                                    ZeusLogger.errReport(
                                            decryptString(21, 32, -22341),
                                            decryptString(32, 101, -22519),
                                            exception
                                    );
                                } finally {
                                    // notify needs the monitor of lock. The caller holds that
                                    // monitor from before the post until wait releases it, so this
                                    // block cannot run before the caller is waiting.
                                    synchronized (lock) {
                                        // 任务执行完毕，通知等待的线程。
                                        lock.notify();
                                    }
                                }
                            }

                            // Decodes a slice of this task's XOR-encoded character table.
                            private static String decryptString(int start, int end, int key) {
                                char[] chars = new char[end - start];
                                for (int i = 0; i < end - start; i++) {
                                    // The short is widened to int (negative values are
                                    // sign-extended), XORed with the key, and the cast keeps only
                                    // the low 16 bits.
                                    chars[i] = (char) (encryptedChars[start + i] ^ key);
                                }
                                return new String(chars);
                            }
                        });

                        // 如果未成功。
                        if (instance == null) {
                            // This is the same class lock taken at the outer synchronized block.
                            // Re-entering it is allowed, and wait gives up both holds so the task
                            // can get in and notify.
                            synchronized (lock) {
                                try {
                                    // 等待：获取锁，并使当前线程阻塞，直到另一个线程调用该对象的 notify() 方法或 notifyAll()/5000 毫秒以内。
                                    lock.wait(5000L);
                                } catch (InterruptedException exception) {
                                    // An interrupt ends the wait early. It is logged and the
                                    // current value of instance is returned.
                                    ZeusLogger.errReport(
                                            decryptString(47, 58, 6959),
                                            decryptString(58, 129, 7498),
                                            exception
                                    );
                                }
                            }
                        }
                    }
                }
            } catch (Exception exception) {
                // Catches failures from Class.forName and from the reflective call. The method
                // then falls through and returns whatever instance holds.
                ZeusLogger.errReport(
                        decryptString(129, 140, 2894),
                        decryptString(140, 190, 4352),
                        exception
                );
            }
        }
        return instance;
    }

    // Decodes a slice of the XOR-encoded character table.
    private static String decryptString(int start, int end, int key) {
        // Reads indices from start (inclusive) to end (exclusive). For example, (0, 26, 8483) XORs
        // entries 0 through 25 with 8483 and gives a 26-character string.
        char[] chars = new char[end - start];
        for (int i = 0; i < end - start; i++) {
            chars[i] = (char) (encryptedChars[start + i] ^ key);
        }
        return new String(chars);
    }

}
