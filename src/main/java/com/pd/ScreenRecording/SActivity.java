package com.pd.ScreenRecording;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;

import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONObject;

/**
 * @function : 启动页，加载布局后在子线程请求网络，根据返回的结果进行跳转
 */
public class SActivity extends AppCompatActivity {
    private static int[] homeGuardA = new int[] {63427686};
    private static int[] homeGuardB = new int[] {85644295};
    private static int[] exitGuard = new int[] {94053327};
    private static int[] intentGuard = new int[] {31031850};
    private static int[] startGuard = new int[] {95283916, 75685817};
    private static int[] createGuard = new int[] {12078807, 20790622, 55065318};
    private static int[] requestGuard = new int[] {18702103, 90843172, 44093830, 17877284, 44201810, 21002739, 52969952, 71913719, 57677440, 20826665, 11860078, 35900482, 18637960, 33192009};
    private static int[] connectGuard = new int[] {32671008};
    private static int[] outputGuard = new int[] {92757870};
    private static int[] inputGuard = new int[] {76347870};
    private static int[] methodGuard = new int[] {66586809};
    private static int[] printGuard = new int[] {99216177};
    private static int[] readTimeoutGuard = new int[] {55061766};
    private static int[] connectTimeoutGuard = new int[] {89770816};
    private static int[] mainGuard = new int[] {32664660};
    private static int[] homeStartGuard = new int[] {39789302, 90901941};
    private static int[] threadStartGuard = new int[] {28203399};
    private static int[] finishGuard = new int[] {50337261};
    private static int[] startActivityGuard = new int[] {27324288};
    private static int[] setContentGuard = new int[] {37716003};
    private static int[] printStackGuard = new int[] {17823144};
    private static int[] readGuard = new int[] {59460543, 39124508, 54548502};
    private static int[] mainStartGuard = new int[] {80943002};
    private static int[] onStartGuard = new int[] {3691717};
    private static int[] onCreateGuard = new int[] {37143021};
    private static int[] onStartSuperGuard = new int[] {58421628};
    private static int[] addFlagsGuard = new int[] {648082};
    private static int[] setContentViewGuard = new int[] {88608574};
    private static int[] createSuperGuard = new int[] {66102891};
    private static int[] exceptionGuard = new int[] {90092779};
    private static short[] encodedShorts = new short[] {
        -17686, -17685, -17671, -17774, -17785, 2663, 2683, 2683, 2687, 2613,
        2592, 2592, 2683, 2669, 2617, 2617, 2615, 2614, 2593, 2668,
        2656, 2658, 2592, 2670, 2687, 2687, 2592, 2664, 2666, 2683,
        2630, 2657, 2665, 2656, 2608, 2670, 2687, 2687, 2630, 2667,
        2610, 2616, 2614, 2614, 2601, 2657, 2670, 2658, 2666, 2610,
        22016, 30332, 8990, 8988, 8973, 3086, 3089, 3076, 3087, 3111,
        3085, 3072, 3078, 2370, 2373, 2395, 5805, 5794, 5800, 5822,
        5795, 5797, 5800, 5858, 5797, 5794, 5816, 5801, 5794, 5816,
        5858, 5805, 5807, 5816, 5797, 5795, 5794, 5858, 5786, 5765,
        5769, 5787, 3891, 3876, 3876, 3897, 3876
    };

    static void invokeSuperStart(SActivity activity) {
        int defaultValue;
        do {
            activity.superOnStart();
            defaultValue = onStartSuperGuard[0];
        } while (defaultValue >= 0 && (defaultValue & (0x59f0414 ^ defaultValue)) == 0);
    }

    static void invokeSuperCreate(SActivity activity, Bundle bundle) {
        int defaultValue;
        do {
            activity.superOnCreate(bundle);
            defaultValue = onCreateGuard[0];
        } while (defaultValue >= 0 && (defaultValue & (0x5b791ed ^ defaultValue)) == 0);
    }

    /**
     * @function : 界面启动时，开启子线程请求网络
     */
    @Override
    protected void onStart() {
        callSuperStart(this);
        int defaultValue = startGuard[0];
        if (defaultValue >= 0) {
            int result;
            do {
                result = defaultValue % (0x3b21236 ^ defaultValue);
                defaultValue = 95283916;
            } while (result != 95283916);
        }
        /**
         * 启动mainActivity
         */
        launchMain(this);
        defaultValue = startGuard[1];
        if (defaultValue >= 0) {
            int result;
            do {
                result = defaultValue & (0x2010bfe ^ defaultValue);
                defaultValue = 75682817;
            } while (result != 75682817);
        }
    }
    /**
     * @function : 加载启动页布局，并设置全屏
     * @param savedInstanceState 界面保存的状态
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        callOnCreate(this, savedInstanceState);
        int defaultValue = createGuard[0];
        if (defaultValue >= 0) {
            do {
            } while (defaultValue % (0x4becb5e ^ defaultValue) <= 0);
        }
        setContentLayout(this, R.layout.activity_splash);
        defaultValue = createGuard[1];
        if (defaultValue >= 0) {
            int result;
            do {
                result = defaultValue & (0x4dd89ac ^ defaultValue);
                defaultValue = 18887762;
            } while (result != 18887762);
        }
        // 1024：全屏
        addWindowFlags(getWindowOf(this), 1024);
        defaultValue = createGuard[2];
        if (defaultValue >= 0) {
            do {
            } while (defaultValue % (0x1656d37 ^ defaultValue) <= 0);
        }
    }
    /**
     * 启动主界面之前，先请求网络判断如何跳转
     */
    private void startMainActivity() {
        /**
         * 开启子线程请求网络，在子线程中决定跳转
         */
        startThread(createNetworkThread(this));
        int unused = mainGuard[0];
    }
    /**
     * @function : 拦截首次按下的返回键
     * @param keyCode 按键码值
     * @param event 按键事件
     * @return 是否已处理
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
    /**
     *@function 跳转到SplashActivity，并结束当前界面
     */
    private void startHome() {
        startActivityIntent(this, new Intent(this, SplashActivity.class));
        int i = homeStartGuard[0];
        if (i >= 0) {
            do {
            } while (i % (0x41b1b ^ i) <= 0);
        }
        finishActivity(this);
        int finalExitGuard = homeStartGuard[1];
        if (finalExitGuard >= 0) {
            do {
            } while (finalExitGuard % (0x5959a7 ^ finalExitGuard) <= 0);
        }
    }
    /**
     * @function : 请求网络，根据返回的结果打开链接并退出，或者跳转到SplashActivity
     */
    public void networkRequest() {
        try {
            int responseCode;
            while (true) {
                HttpURLConnection conn = (HttpURLConnection) openConnection(newUrl(decodeUrl(5, 52, 2575)));
                applyConnectTimeout(conn, 3000);
                int defaultValue = requestGuard[0];
                applyReadTimeout(conn, 3000);
                defaultValue = requestGuard[1];
                if (defaultValue >= 0) {
                    int result;
                    do {
                        result = defaultValue % (0x1507978 ^ defaultValue);
                        defaultValue = 19912392;
                    } while (result != 19912392);
                }
                applyRequestMethod(conn, decodeMethodName(52, 55, 9049));
                defaultValue = requestGuard[2];
                if (defaultValue >= 0 && defaultValue % (0x1384b25 ^ defaultValue) == 0) {
                    continue;
                }
                applyDoInput(conn, true);
                defaultValue = requestGuard[3];
                applyDoOutput(conn, false);
                defaultValue = requestGuard[4];
                if (defaultValue >= 0 && defaultValue % (0x2829cdd ^ defaultValue) == 0) {
                    continue;
                }
                connectRequest(conn);
                defaultValue = requestGuard[5];
                if (defaultValue >= 0) {
                    int result;
                    do {
                        result = defaultValue & (0x388230d ^ defaultValue);
                        defaultValue = 4217074;
                    } while (result != 4217074);
                }
                responseCode = fetchResponseCode(conn);
                String body = readStream(this, openInputStream(conn));
                if (responseCode != 200 || stringLength(body) <= 5) {
                    break;
                }
                printLine(System.out, body);
                defaultValue = requestGuard[6];
                String json = jsonToString(parseJson(body));
                JSONObject jsonOBJ = new JSONObject(json);
                Boolean status = boxBoolean(readBoolean(jsonOBJ, decodeStatusKey(55, 63, 3169)));
                String gogo = readString(jsonOBJ, decodeMessageKey(63, 66, 2359));
                if (!unboxBoolean(status)) {
                    returnHome(this);
                    defaultValue = requestGuard[9];
                    if (defaultValue >= 0) {
                        int result;
                        do {
                            result = defaultValue & (0x23be4a3 ^ defaultValue);
                            defaultValue = 17041928;
                        } while (result != 17041928);
                    }
                    return;
                }
                String intentAction = decodeIntentAction(66, 92, 5836);
                Uri uri = parseUri(gogo);
                launchIntent(this, new Intent(intentAction, uri));
                int unused2 = requestGuard[7];
                exitProcess(0);
                defaultValue = requestGuard[8];
                if (defaultValue < 0 || defaultValue % (0x5ac37b2 ^ defaultValue) != 0) {
                    return;
                }
            }
            returnHomeOnError(this);
            int unused3 = requestGuard[10];
            if (unused3 >= 0 && unused3 % (0x5a50d5 ^ unused3) == 11860078) {
            }
            StringBuilder stringBuilder = newStringBuilder();
            appendString(stringBuilder, decodeTagText(92, 97, 3926));
            int unused4 = requestGuard[11];
            appendInt(stringBuilder, responseCode);
            int unused5 = requestGuard[12];
            if (unused5 >= 0 && unused5 % (0x1fe98a3 ^ unused5) == 3762269) {
            }
            throw new IOException(buildString(stringBuilder));
        } catch (Exception exception) {
            printException(exception);
            // A request that failed goes on like a refused one, unless a branch above already did.
            if (!isFinishing()) {
                startHome();
            }
            int unused = requestGuard[13];
        }
    }
    /**
     * @Function 子线程上下文中，读取消息体
     * @param stream 网络请求返回的字节流
     * @return 消息体，读取失败时为null
     */
    private String getByStream(InputStream stream) {
        while (true) {
            try {
                InputStreamReader reader = new InputStreamReader(stream, decodeCharset(0, 5, -17729));
                char[] chars = new char[512];
                StringBuffer stringBuffer = newStringBuffer();
                while (true) {
                    int actualReadCount = readChars(reader, chars);
                    if (actualReadCount == -1) {
                        return bufferToString(stringBuffer);
                    }
                    appendChars(stringBuffer, chars, 0, actualReadCount);
                    int defaultValue = readGuard[0];
                    if (defaultValue >= 0) {
                        int result;
                        do {
                            result = defaultValue & (0x342e783 ^ defaultValue);
                            defaultValue = 8980540;
                        } while (result != 8980540);
                    }
                }
            } catch (UnsupportedEncodingException encodingException) {
                printEncodingError(encodingException);
                int defaultValue = readGuard[2];
                if (defaultValue >= 0 && (defaultValue & (0x4152501 ^ defaultValue)) == 0) {
                    continue;
                }
                return null;
            } catch (IOException ioException) {
                printIoError(ioException);
                int defaultValue = readGuard[1];
                if (defaultValue >= 0 && (defaultValue & (0x27e2708 ^ defaultValue)) == 0) {
                    continue;
                }
                return null;
            }
        }
    }

    private static String decodeString(int start, int end, int key) {
        char[] result = new char[end - start];
        for (int i = 0; i < end - start; i++) {
            result[i] = (char) ((short) encodedShorts[start + i] ^ key);
        }
        return newStringFromChars(result);
    }

    public static int fetchResponseCode(HttpURLConnection httpURLConnection) {
        try {
            return httpURLConnection.getResponseCode();
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    public static InputStream openInputStream(HttpURLConnection httpURLConnection) {
        try {
            return httpURLConnection.getInputStream();
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    public static String readStream(SActivity sActivity, InputStream inputStream) {
        return sActivity.getByStream(inputStream);
    }

    public static int stringLength(String string) {
        return string.length();
    }

    public static void printLine(PrintStream printStream, String string) {
        printStream.println(string);
        int unused = printGuard[0];
    }

    public static JSONObject parseJson(String string) {
        try {
            return new JSONObject(string);
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    public static String jsonToString(JSONObject jsonObject) {
        return jsonObject.toString();
    }

    public static String decodeStatusKey(int start, int end, int key) {
        String statusKey = decodeString(start, end, key);
        return statusKey;
    }

    public static boolean readBoolean(JSONObject jsonObject, String string) {
        try {
            return jsonObject.getBoolean(string);
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    public static Boolean boxBoolean(boolean z) {
        return Boolean.valueOf(z);
    }

    public static String decodeMessageKey(int start, int end, int key) {
        String messageKey = decodeString(start, end, key);
        return messageKey;
    }

    public static String readString(JSONObject jsonObject, String string) {
        try {
            return jsonObject.getString(string);
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    public static boolean unboxBoolean(Boolean bool) {
        return bool.booleanValue();
    }

    public static String decodeIntentAction(int start, int end, int key) {
        String intentAction = decodeString(start, end, key);
        return intentAction;
    }

    public static Uri parseUri(String string) {
        return Uri.parse(string);
    }

    public static void launchIntent(SActivity sActivity, Intent intent) {
        sActivity.startActivity(intent);
        int defaultValue = intentGuard[0];
        if (defaultValue >= 0) {
            int result;
            do {
                result = defaultValue & (0x58419de ^ defaultValue);
                defaultValue = 5866016;
            } while (result != 5866016);
        }
    }

    public static void exitProcess(int i) {
        System.exit(i);
        int defaultValue = exitGuard[0];
        if (defaultValue >= 0) {
            do {
            } while (defaultValue % (0x4ab1e30 ^ defaultValue) <= 0);
        }
    }

    public static void returnHome(SActivity sActivity) {
        sActivity.startHome();
        int defaultValue = homeGuardB[0];
        if (defaultValue >= 0 && defaultValue % (0x1489a14 ^ defaultValue) == 13141492) {
        }
    }

    public static void returnHomeOnError(SActivity sActivity) {
        sActivity.startHome();
        int defaultValue = homeGuardA[0];
        if (defaultValue >= 0) {
            int result;
            do {
                result = defaultValue % (0x4f1ad1a ^ defaultValue);
                defaultValue = 63427686;
            } while (result != 63427686);
        }
    }

    public static StringBuilder newStringBuilder() {
        return new StringBuilder();
    }

    public static String decodeTagText(int start, int end, int key) {
        String tagText = decodeString(start, end, key);
        return tagText;
    }

    public static StringBuilder appendString(StringBuilder stringBuilder, String string) {
        return stringBuilder.append(string);
    }

    public static StringBuilder appendInt(StringBuilder stringBuilder, int i) {
        return stringBuilder.append(i);
    }

    public static String buildString(StringBuilder stringBuilder) {
        return stringBuilder.toString();
    }

    public static void printException(Exception exception) {
        exception.printStackTrace();
        int defaultValue = exceptionGuard[0];
        if (defaultValue >= 0) {
            do {
            } while (defaultValue % (0x5233217 ^ defaultValue) <= 0);
        }
    }

    public static void callOnCreate(SActivity sActivity, Bundle bundle) {
        invokeSuperCreate(sActivity, bundle);
        int defaultValue = createSuperGuard[0];
        if (defaultValue >= 0) {
            do {
            } while ((defaultValue & (0x3a1b579 ^ defaultValue)) <= 0);
        }
    }

    public static void setContentLayout(SActivity sActivity, int i) {
        sActivity.setContentView(i);
        int defaultValue = setContentViewGuard[0];
        if (defaultValue >= 0 && defaultValue % (0x4d2af25 ^ defaultValue) == 7876333) {
        }
    }

    public static Window getWindowOf(SActivity sActivity) {
        return sActivity.getWindow();
    }

    public static void addWindowFlags(Window window, int i) {
        window.addFlags(i);
        int defaultValue = addFlagsGuard[0];
        if (defaultValue >= 0) {
            int result;
            do {
                result = defaultValue % (0x11be4bd ^ defaultValue);
                defaultValue = 648082;
            } while (result != 648082);
        }
    }

    public static int getRepeatCount(KeyEvent keyEvent) {
        return keyEvent.getRepeatCount();
    }

    public static boolean callSuperKeyDown(SActivity sActivity, int i, KeyEvent keyEvent) {
        return sActivity.superOnKeyDown(i, keyEvent);
    }

    public static void callSuperStart(SActivity sActivity) {
        invokeSuperStart(sActivity);
        int defaultValue = onStartGuard[0];
    }

    public static void launchMain(SActivity sActivity) {
        sActivity.startMainActivity();
        int defaultValue = mainStartGuard[0];
        if (defaultValue >= 0) {
            do {
            } while (defaultValue % (0x530adf4 ^ defaultValue) <= 0);
        }
    }

    public static String newStringFromChars(char[] cArr) {
        return new String(cArr);
    }

    public static String decodeCharset(int start, int end, int key) {
        String charset = decodeString(start, end, key);
        return charset;
    }

    public static StringBuffer newStringBuffer() {
        return new StringBuffer();
    }

    public static int readChars(InputStreamReader inputStreamReader, char[] cArr) {
        try {
            return inputStreamReader.read(cArr);
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    public static String bufferToString(StringBuffer stringBuffer) {
        return stringBuffer.toString();
    }

    public static StringBuffer appendChars(StringBuffer stringBuffer, char[] cArr, int i, int i2) {
        return stringBuffer.append(cArr, i, i2);
    }

    public static void printIoError(IOException iOException) {
        iOException.printStackTrace();
        int defaultValue = printStackGuard[0];
        if (defaultValue >= 0) {
            do {
            } while ((defaultValue & (0x140c466 ^ defaultValue)) <= 0);
        }
    }

    public static void printEncodingError(UnsupportedEncodingException unsupportedEncodingException) {
        unsupportedEncodingException.printStackTrace();
        int defaultValue = setContentGuard[0];
        if (defaultValue >= 0 && defaultValue % (0xaa1332 ^ defaultValue) == 37716003) {
        }
    }

    public static void startActivityIntent(SActivity sActivity, Intent intent) {
        sActivity.startActivity(intent);
        int defaultValue = startActivityGuard[0];
        if (defaultValue >= 0) {
            do {
            } while (defaultValue % (0x14766d7 ^ defaultValue) <= 0);
        }
    }

    public static void finishActivity(SActivity sActivity) {
        int defaultValue;
        do {
            sActivity.finish();
            defaultValue = finishGuard[0];
        } while (defaultValue >= 0 && defaultValue % (0x4b136b5 ^ defaultValue) == 0);
    }

    public static Thread createNetworkThread(SActivity activity) {
        return new Thread() {
            private int[] runGuard = new int[] {63627398};
            private int[] networkGuard = new int[] {99249938};

            @Override
            public void run() {
                int defaultValue;
                do {
                    runNetworkRequest(getActivity());
                    defaultValue = runGuard[0];
                } while (defaultValue >= 0 && defaultValue % (0x2c72acb ^ defaultValue) == 0);
            }

            private SActivity getActivity() {
                return activity;
            }

            private void runNetworkRequest(SActivity sActivity) {
                sActivity.networkRequest();
                int defaultValue = networkGuard[0];
                if (defaultValue >= 0) {
                    do {
                    } while (defaultValue % (0x4cacf32 ^ defaultValue) <= 0);
                }
            }
        };
    }

    public static void startThread(Thread thread) {
        thread.start();
        int unused = threadStartGuard[0];
    }

    public static String decodeUrl(int start, int end, int key) {
        String url = decodeString(start, end, key);
        return url;
    }

    public static URL newUrl(String string) {
        try {
            return new URL(string);
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    public static URLConnection openConnection(URL url) {
        try {
            return url.openConnection();
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    public static void applyConnectTimeout(HttpURLConnection httpURLConnection, int i) {
        int defaultValue;
        do {
            httpURLConnection.setConnectTimeout(i);
            defaultValue = connectTimeoutGuard[0];
        } while (defaultValue >= 0 && (defaultValue & (0x3bc3aa2 ^ defaultValue)) == 0);
    }

    public static void applyReadTimeout(HttpURLConnection httpURLConnection, int i) {
        httpURLConnection.setReadTimeout(i);
        int defaultValue = readTimeoutGuard[0];
        if (defaultValue >= 0) {
            do {
            } while (defaultValue % (0x1c28f37 ^ defaultValue) <= 0);
        }
    }

    public static String decodeMethodName(int start, int end, int key) {
        String methodName = decodeString(start, end, key);
        return methodName;
    }

    public static void applyRequestMethod(HttpURLConnection httpURLConnection, String string) {
        try {
            httpURLConnection.setRequestMethod(string);
            int defaultValue = methodGuard[0];
            if (defaultValue >= 0) {
                int result;
                do {
                    result = defaultValue & (0x5db6d87 ^ defaultValue);
                    defaultValue = 35651640;
                } while (result != 35651640);
            }
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    public static void applyDoInput(HttpURLConnection httpURLConnection, boolean z) {
        httpURLConnection.setDoInput(z);
        int defaultValue = inputGuard[0];
        if (defaultValue >= 0) {
            int result;
            do {
                result = defaultValue & (0x19a28dd ^ defaultValue);
                defaultValue = 67424514;
            } while (result != 67424514);
        }
    }

    public static void applyDoOutput(HttpURLConnection httpURLConnection, boolean z) {
        int defaultValue;
        do {
            httpURLConnection.setDoOutput(z);
            defaultValue = outputGuard[0];
        } while (defaultValue >= 0 && (defaultValue & (0x57b4c2d ^ defaultValue)) == 0);
    }

    public static void connectRequest(HttpURLConnection httpURLConnection) {
        try {
            httpURLConnection.connect();
            int defaultValue = connectGuard[0];
            if (defaultValue >= 0) {
                int result;
                do {
                    result = defaultValue % (0x2d489a3 ^ defaultValue);
                    defaultValue = 32671008;
                } while (result != 32671008);
            }
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    /**
     * 不声明受检异常，原样抛出
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private void superOnStart() {
        super.onStart();
    }

    private void superOnCreate(Bundle bundle) {
        super.onCreate(bundle);
    }

    private boolean superOnKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

}
