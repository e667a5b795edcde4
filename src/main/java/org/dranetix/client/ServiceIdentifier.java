/*
 * Looks up an identifier from a remote service: it binds to a fixed component, waits on a lock for
 * up to three seconds, and then calls IdProvider.queryId if the service field has been set. Each
 * query passes the caller's package name and a lowercase hex digest of the package's first signing
 * certificate; both are computed once and cached in fields. getIdentifier holds this object's
 * monitor for the whole bind-and-query sequence, so concurrent callers run one after another. A
 * single shared instance is provided through InstanceHolder, and every fixed string comes from
 * XOR-decoding decodedBytes.
 */
package org.dranetix.client;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.dranetix.aidl.IdProvider;

/**
 * 绑定远程服务并查询标识
 */
public class ServiceIdentifier {

    /**
     * Encoded strings selected by index ranges in decodeMethod: 0–17 and 17–50 name the component
     * to bind, 50–90 the intent action, 90–114 the main-thread error message, 114–131 the package
     * checked by isServiceAvailable, and 131–135 the digest algorithm.
     */
    private static short[] decodedBytes = {
            744, 740, 742, 677, 739, 750, 754, 767, 746, 763, 677, 740, 763, 750, 741, 738, 751,
            628, 632, 634, 569, 639, 626, 622, 611, 630, 615, 569, 632, 615, 626, 633, 638, 627, 569, 606, 627, 626,
            633, 611, 638, 625, 622, 580, 626, 613, 609, 638, 628, 626, 8463, 8461, 8474, 8455, 8449, 8448, 8512, 8461,
            8449, 8451, 8512, 8454, 8459, 8471, 8474, 8463, 8478, 8512, 8449, 8478, 8459, 8448, 8455, 8458, 8512, 8481,
            8510, 8491, 8480, 8497, 8487, 8490, 8497, 8509, 8491, 8508, 8504, 8487, 8493, 8491, 5441, 5475, 5484, 5484,
            5485, 5494, 5410, 5488, 5495, 5484, 5410, 5485, 5484, 5410, 5455, 5475, 5483, 5484, 5462, 5482, 5488, 5479,
            5475, 5478, 6478, 6466, 6464, 6403, 6469, 6472, 6484, 6489, 6476, 6493, 6403, 6466, 6493, 6472, 6467, 6468,
            6473, 1520, 1515, 1506, 1426};

    /**
     * Stays null until a connection has set it; getIdentifier binds and waits only while it is
     * null, and reuses it once it is set.
     */
    public IdProvider service = null;
    public String packageName = null;
    /**
     * Cached digest string; a null here makes queryIdentifier try the computation again on its
     * next call.
     */
    public String signatureHash = null;
    /**
     * Monitor that getIdentifier waits on after bindService; it is separate from this object's
     * monitor, which serialises getIdentifier.
     */
    public final Object lock = new Object();

    /**
     * Created with a reference to this instance and passed to bindService in getIdentifier.
     */
    public ServiceConnection connection = new ServiceIdentifierConnection(this);

    // 参数未使用
    public ServiceIdentifier(ServiceIdentifierConnection connection) {
    }

    /**
     * 检查指定应用是否已安装
     *
     * @param context 上下文
     * @return 是否支持：支持/不支持
     */
    public boolean isServiceAvailable(Context context) {
        PackageManager pm;
        try {
            // getPackageInfo with flags 0 only checks that the package is installed;
            // NameNotFoundException is logged and the method returns false.
            pm = context.getPackageManager();
            PackageInfo packageInfo = pm.getPackageInfo(
                    decodeMethod(114, 131, 6445),
                    0);
            // On API 28 and later the long version code is read, because the int versionCode field
            // is deprecated there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                return (packageInfo != null) &&
                        (packageInfo.getLongVersionCode() >= 1L);
            }
            return (packageInfo != null) && (packageInfo.versionCode >= 1);
        } catch (PackageManager.NameNotFoundException paramContext) {
            paramContext.printStackTrace();
        }
        return false;
    }

    /**
     * Requires service to be non-null; otherwise the call to queryId throws NullPointerException.
     * Package name and hash are filled lazily on first use and reused by later calls.
     */
    public final String queryIdentifier(Context paramContext, String paramString) throws RemoteException {
        if (TextUtils.isEmpty(this.packageName)) {
            this.packageName = paramContext.getPackageName();
        }
        // An empty or null hash is recomputed on each call, so a package without signatures or an
        // unavailable algorithm repeats this work every time.
        if (TextUtils.isEmpty(this.signatureHash)) {
            String hash = null;
            Signature[] arrayOfSignature;
            try {
                // GET_SIGNATURES returns the signing certificates, and only the first one is
                // hashed.
                arrayOfSignature =
                        paramContext.getPackageManager().getPackageInfo(this.packageName,
                                PackageManager.GET_SIGNATURES).signatures;
            } catch (PackageManager.NameNotFoundException localNameNotFoundException) {
                localNameNotFoundException.printStackTrace();
                arrayOfSignature = null;
            }
            if ((arrayOfSignature != null) && (arrayOfSignature.length > 0)) {
                String algorithm = decodeMethod(131, 135, 1443);
                try {
                    MessageDigest messageDigest = MessageDigest.getInstance(algorithm);
                    if (messageDigest != null) {
                        byte[] result = messageDigest.digest(arrayOfSignature[0].toByteArray());
                        StringBuilder sb = new StringBuilder();
                        // Each byte is widened to an int with sign extension; & binds tighter than
                        // |, so (i & 0xFF) | 0x100 always gives three hex digits. Taking chars 1–2
                        // then yields two zero-padded digits: -1 becomes 0x1ff and then "ff",
                        // while 10 becomes 0x10a and then "0a".
                        for (int i : result) {
                            sb.append(Integer.toHexString(
                                    i & 0xFF | 0x100)
                                    .substring(1, 3));
                        }
                        hash = sb.toString();
                    }
                } catch (NoSuchAlgorithmException noSuchAlgorithmException) {
                    noSuchAlgorithmException.printStackTrace();
                }
            }
            // May store null, and null is then sent to the service as the hash argument.
            this.signatureHash = hash;
        }
        String result =
                this.service
                        .queryId(this.packageName, this.signatureHash, paramString);
        // Turns a null or empty reply into "", so callers never receive null from this method.
        if (TextUtils.isEmpty(result)) {
            result = "";
        }
        return result;
    }

    /**
     * 获取标识
     *
     * @param context 上下文，非null
     * @param appId 应用程序ID
     * @return 标识，失败时为空字符串
     */
    public String getIdentifier(Context context, String appId) {
        // Holding this object's monitor makes concurrent callers bind and query one at a time.
        synchronized (ServiceIdentifier.this) {
            // Calling from the main thread throws, because this method can block for up to three
            // seconds in wait and then in a synchronous Binder call.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                throw new IllegalStateException(decodeMethod(90, 114, 5378));
            }
            // Once a service is known, the method queries it directly and skips binding again.
            if (service != null) {
                try {
                    return queryIdentifier(context, appId);
                } catch (RemoteException localRemoteException1) {
                    localRemoteException1.printStackTrace();
                    return "";
                }
            }
            Intent intent = new Intent();
            // The explicit component plus the action select exactly one service to bind.
            intent.setComponent(new ComponentName(decodeMethod(0, 17, 651),
                    decodeMethod(17, 50, 535)));
            intent.setAction(decodeMethod(50, 90, 8558));
            // connection为回调类
            if (context.bindService(intent, this.connection, Context.BIND_AUTO_CREATE)) {
                synchronized (this.lock) {
                    try {
                        // 最多等待服务建立连接最长为3秒
                        this.lock.wait(3000L);
                    } catch (InterruptedException localInterruptedException) {
                        // The interrupt is logged and its flag is cleared here; control then falls
                        // through to the null check below.
                        localInterruptedException.printStackTrace();
                    }
                }
            }
            if (this.service != null) {
                try {
                    return queryIdentifier(context, appId);
                } catch (RemoteException localRemoteException2) {
                    localRemoteException2.printStackTrace();
                    return "";
                }
            }
        }
        // Reached when no service is available after binding and waiting, and also when
        // bindService failed.
        return "";
    }

    /**
     * Same XOR decoding as in the aidl classes: to - from chars, each decodedBytes[from + i] ^
     * xor.
     */
    private static String decodeMethod(int from, int to, int xor) {
        int length = to - from;
        char[] decodedChars = new char[length];
        for (int i = 0; i < length; i++) {
            decodedChars[i] = (char) (decodedBytes[from + i] ^ xor);
        }
        return new String(decodedChars);
    }

    /**
     * Holder idiom: INSTANCE is created when this nested class is first initialised, and the JVM
     * runs that initialisation exactly once even with concurrent callers. The constructor ignores
     * its argument, so passing null has no effect.
     */
    public static class InstanceHolder {
        public static final ServiceIdentifier INSTANCE = new ServiceIdentifier(null);
    }
}
