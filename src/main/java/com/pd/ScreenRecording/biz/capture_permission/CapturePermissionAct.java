/*
 * Obtains the runtime permissions and screen-capture consent needed before recording, then hands
 * off to RecordingService and closes itself. actionStart launches it with a screenshot flag.
 * onCreate runs initViews and then initData, which reads that flag into mIsScreenshot and requests
 * three permissions through PermissionUtils. A grant that reports at least four permissions
 * continues to initMediaManager, which opens the system capture-consent screen. onActivityResult
 * passes the consent result on to RecordingService, and a denial or a failed consent also ends
 * with finish().
 */
package com.pd.ScreenRecording.biz.capture_permission;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;
import android.util.Log;
import android.widget.ImageView;

import com.blankj.utilcode.util.ObjectUtils;
import com.blankj.utilcode.util.PermissionUtils;
import com.pd.ScreenRecording.R;
import com.pd.ScreenRecording.base.BaseActivity;
import com.pd.ScreenRecording.base.BaseApp;
import com.pd.ScreenRecording.constants.RecordConstants;
import com.pd.ScreenRecording.services.recording_service.RecordingService;
import com.pd.ScreenRecording.util.notification.StatusBarUtil;
import com.pd.ScreenRecording.util.youmeng.UMUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CapturePermissionAct extends BaseActivity {

    /**
     * Every string the activity uses is kept here as shorts and rebuilt by decryptString from a
     * slice and a key. Static initializers run in source order, and the KEY_IS_SCREENSHOT and TAG
     * initializers already read this array. It must therefore stay declared above them, or
     * decryptString would see null and class initialization would fail.
     */
    private static short[] encodedChars = new short[]{-12288, -12274, -12270, -12236, -12286, -12264, -12236, -12264, -12280, -12263, -12274,
            -12274, -12283, -12264, -12285, -12284, -12257, -13965, -14016, -13962, -13987, -14016, -13996, -13989,
            -13998, -13980, -14016, -13996, -13989, -13971, -13988, -13996, -13989, -13972, -14000, 23972, -31974,
            -7856, -7848, -7847, -7852, -7844, -7838, -7859, -7857, -7854, -7849, -7848, -7842, -7863, -7852, -7854,
            -7853, 29716, 29715, 29704, 29717, 29702, 29696, 29698, 30571, 30564, 30574, 30584, 30565, 30563, 30574,
            30500, 30586, 30575, 30584, 30567, 30563, 30585, 30585, 30563, 30565, 30564, 30500, 30552, 30543, 30537,
            30533, 30552, 30542, 30549, 30539, 30559, 30542, 30531, 30533, 27065, 27062, 27068, 27050, 27063, 27057,
            27068, 27126, 27048, 27069, 27050, 27061, 27057, 27051, 27051, 27057, 27063, 27062, 27126, 27035, 27033,
            27029, 27037, 27018, 27033, -16123, -16117, -16105, -16079, -16121, -16099, -16079, -16099, -16115, -16100,
            -16117, -16117, -16128, -16099, -16122, -16127, -16102, -30998, -30979, -30981, -30985, -30998, -30980,
            -30979, -30998, -31050, -30997, -30979, -30998, -30994, -30991, -30981, -30979, -30997, -31050, -30983,
            -30981, -30996, -30991, -30985, -30986, -31050, -30997, -30981, -30998, -30979, -30979, -30986, -30997,
            -30992, -30985, -30996, -32069, -32084, -32086, -32090, -32069, -32083, -32084, -32069, -32025, -32070,
            -32084, -32069, -32065, -32096, -32086, -32084, -32070, -32025, -32088, -32086, -32067, -32096, -32090,
            -32089, -32025, -32070, -32067, -32088, -32069, -32067, -2803, -2769, -2754, -2758, -2757, -2756, -2773,
            -2786, -2773, -2756, -2781, -2777, -2755, -2755, -2777, -2783, -2784, -2801, -2771, -2758, -3486, -3485,
            -3491, -3476, -3464, -3458, -3480, -3529, -3539, -31030, -31000, -30983, -30979, -30980, -30981, -30996,
            -31015, -30996, -30981, -31004, -31008, -30982, -30982, -31008, -31002, -31001, -31032, -30998, -30979,
            -31816, -31815, -31867, -31822, -31836, -31838, -31814, -31822, -31763, -31753, -988, -982, -970, -1008,
            -986, -964, -1008, -964, -980, -963, -982, -982, -991, -964, -985, -992, -965, 18976, 18946, 18963, 18967,
            18966, 18961, 18950, 18995, 18950, 18961, 18958, 18954, 18960, 18960, 18954, 18956, 18957, 18978, 18944,
            18967};

    private ImageView mIvClick;
    private static String KEY_IS_SCREENSHOT = decryptString(257,274,-945);
    private static String TAG = decryptString(274,294,19043);

    /**
     * Set once in initData from the launch Intent. Read in onActivityResult to choose which action
     * RecordingService receives.
     */
    private boolean mIsScreenshot;
    private MediaProjectionManager mManager;

    /**
     * Accepts any Context. The flag is stored under one decoded key, and initData reads it back
     * under a separately decoded key. Both must decode to the same text, or getBooleanExtra falls
     * back to false.
     */
    public static void actionStart(Context context, boolean isScreenShot) {
        Intent intent = new Intent(context, CapturePermissionAct.class);
        intent.putExtra(decryptString(0,17,-12181), isScreenShot);
        // Starting an activity from a non-Activity context, such as a Service or the application,
        // requires FLAG_ACTIVITY_NEW_TASK; without it startActivity throws.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
        // After the launch, a one-entry map of two decoded strings is reported through
        // UMUtils.pagesNum.
        Map<String, String> map = new HashMap<>();
        map.put(decryptString(17,35,-14027),decryptString(35,37,-11649));
        UMUtils.getInstance(context).pagesNum(map);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initViews must run before initData, because initData immediately starts the permission
        // request while the activity is still being created.
        initViews();
        initData();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d(decryptString(198,218,-2738),decryptString(218,227,-3571));
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(decryptString(227,247,-31095),decryptString(247,257,-31785));
    }

    @Override
    protected void initViews() {
        mIvClick = findViewById(R.id.iv_acp_click);

    }

    @Override
    protected void initData() {
        mIsScreenshot = getIntent().getBooleanExtra(decryptString(116,133,-16018), false);
        initPermissions();

    }

    private void initPermissions() {
        // Requests three permissions named by decoded strings. Any denial finishes the activity. A
        // grant only continues under the count check in onGranted.
        PermissionUtils.permission(decryptString(53,60,29767), decryptString(60,91,30474), decryptString(91,116,27096))
                .callback(new PermissionUtils.FullCallback() {
                    // This anonymous callback declares its own 62-entry encodedChars, which
                    // shadows the activity's array, so decodeText here indexes only these entries.
                    private static short[] encodedChars = {19609, 19608, 19634, 19603, 19608, 19615, 19603, 19602, 19660, 19670, 19795,
                            20688, 20722, 20707, 20711, 20710, 20705, 20726, 20675, 20726, 20705, 20734, 20730, 20704, 20704,
                            20730, 20732, 20733, 20690, 20720, 20711, -1386, -1385, -1346, -1397, -1384, -1385, -1395, -1380,
                            -1379, -1341, -1319, -6448, -6414, -6429, -6425, -6426, -6431, -6410, -6461, -6410, -6431, -6402,
                            -6406, -6432, -6432, -6406, -6404, -6403, -6446, -6416, -6425};

                    @Override
                    public void onGranted(List<String> permissionsGranted) {
                        Log.d(decodeText(42,62,-6509),decodeText(31,42,-1287)+permissionsGranted);
                        // Continues only when the granted list holds four or more entries. With
                        // fewer, it returns without calling finish(), so the activity stays open.
                        if (permissionsGranted.size() < 4) return;
                        initMediaManager();
                    }

                    @Override
                    public void onDenied(List<String> permissionsDeniedForever, List<String> permissionsDenied) {
                        Log.d(decodeText(11,31,20627),decodeText(0,10,19702)+permissionsDenied+decodeText(10,11,19827)+permissionsDeniedForever);
                        // Denial of any kind, temporary or permanent, closes the activity before
                        // capture consent is ever requested.
                        finish();
                    }

                    // The second argument is an exclusive end index: decodeText(31,42,k) XORs
                    // entries 31 through 41 with k and yields 11 characters.
                    private static String decodeText(int begin, int length, int key) {
                        char[] ot = new char[length-begin];
                        for (int i = 0; i < length - begin; i++) {
                            ot[i] = (char) (encodedChars[begin + i] ^ key);
                        }
                        return new String(ot);
                    }
                })
                .request();

    }

    private void initMediaManager() {

        // mManager is assigned only here, so it stays null until the grant path has run.
        mManager = (MediaProjectionManager) getSystemService(decryptString(37,53,-7875));
        // The request code must match the check in onActivityResult, or a granted result falls
        // into the finish-only branch.
        startActivityForResult(mManager.createScreenCaptureIntent(), RecordConstants.MEDIA_PERMISSION_CODE);
        StatusBarUtil.closeSystemDialog(BaseApp.Companion.getContext());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Success needs all three conditions: the request code used in initMediaManager,
        // RESULT_OK, and a non-empty result Intent. A cancelled consent or any other request code
        // takes the else branch.
        if (requestCode == RecordConstants.MEDIA_PERMISSION_CODE && resultCode == RESULT_OK && ObjectUtils.isNotEmpty(data)) {
            // The consent Intent and resultCode go to RecordingService unchanged, together with
            // one of two decoded actions; the first is used when mIsScreenshot is true.
            RecordingService.actionStart(this, mIsScreenshot ? decryptString(133,168,-31080) : decryptString(168,198,-32055), data, resultCode);
            finish();
            // overridePendingTransition(0, 0) right after finish() suppresses the exit animation.
            // Both branches close the activity the same way.
            overridePendingTransition(0, 0);
        } else {
            finish();
            overridePendingTransition(0, 0);
        }
    }


    @Override
    protected int getLayoutId() {
        return R.layout.act_capture_permission;
    }

    // Decodes an XOR-obfuscated slice of encodedChars
    private static String decryptString(int offset,int len,int key){
        // len is an exclusive end index, not a count: decryptString(35,37,k) reads entries 35 and
        // 36 and returns two characters. Each short is XORed with the int key and narrowed to a
        // char, so only the low 16 bits of the result matter.
        char ot[] = new char[len - offset];
        for(int i = 0; i < len - offset; i++){
            ot[i] = (char)(encodedChars[offset + i] ^ key);
        }
        return new String(ot);
    }
}
