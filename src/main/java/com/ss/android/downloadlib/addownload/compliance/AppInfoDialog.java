/*
 * Shows a cancelable dialog with an app's name, version, developer and icon, taken from the
 * AppInfoCache entry for an ad id, with actions for a detail screen, a privacy screen, giving up
 * and downloading. onCreate dismisses at once when the cache has no entry. Otherwise it lays out
 * the window, copies the entry's modelId into downloadId, binds the views and reports an open
 * event. Every action reports an event keyed by downloadId through ComplianceReporter, and the
 * download action hands downloadId to ComplianceManager. The overridden dismiss also finishes the
 * host Activity.
 */
package com.ss.android.downloadlib.addownload.compliance;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bytedance.sdk.openadsdk.R;
import com.ss.android.downloadlib.addownload.AdConfigHolder;
import com.ss.android.downloadlib.addownload.speed.AppDetailInfo;
import com.ss.android.downloadlib.guide.install.ClipImageView;
import com.ss.android.downloadlib.report.DisplayUtils;
import com.ss.android.socialbase.appdownloader.ApkInstallHelper;

/**
 * 应用信息 Dialog
 */
public class AppInfoDialog extends Dialog {

    /**
     * Each decode call reads the slice [start, end) of this array and XORs every short with one
     * key to get one char. The slices used here cover all 44 entries.
     */
    private static short[] encodedStrings = {1731, 1731, 27250, 32534, 19405, -6368, 24146, 21123, -32425, -440,
            22534, 29626, 18803, 26365, 28145, 20922, 23838, 21270, 18623, 11188, 11218, 11221, 11218, 11221, 11218,
            11221, 29605, 29625, 29590, 29608, 29625, 29625, 29590, 29613, 29600, 29608, 29605, 29606, 29614, 29590,
            29626, 29601, 29606, 29630};

    /**
     * Used as the launch context for the detail and privacy screens, and finished by dismiss.
     */
    private Activity activity;
    /**
     * Stays zero until onCreate copies modelId into it. Listeners read the field when they fire,
     * so they see the copied value.
     */
    private long downloadId;
    private final long adId;
    /**
     * Null when AppInfoCache had no entry for adId at construction time. onCreate must check it
     * before any view binding.
     */
    private final AppDetailInfo downloadEntry;

    private TextView nameView;
    private TextView versionView;
    private TextView developerView;
    private TextView detailView;
    private TextView privacyView;
    private TextView giveUpView;
    private ClipImageView iconView;
    private LinearLayout downloadLayout;

    public AppInfoDialog(Activity activity, long adId) {
        super(activity);
        this.activity = activity;
        this.adId = adId;
        // Looked up only once, so later changes to the cache are not seen by this dialog.
        this.downloadEntry = AppInfoCache.getInstance().get(adId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without this return, bindViews would dereference null. Because dismiss is overridden,
        // this early exit also finishes the host Activity.
        if (downloadEntry == null) {
            dismiss();
            return;
        }

        // Window features must be requested before setContentView, otherwise Android throws an
        // AndroidRuntimeException.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.ttdownloader_dialog_appinfo);

        // 设置背景透明
        Window window = getWindow();
        if (window != null) {
            window.setBackgroundDrawableResource(R.drawable.ttdownloader_bg_transparent);
        }

        // Back presses and outside touches cancel the dialog, which fires the cancel listener set
        // below. The button paths call dismiss directly and do not fire it.
        setCancelable(true);
        setCanceledOnTouchOutside(true);

        // Must be assigned before the open event below and before any listener can fire.
        downloadId = downloadEntry.modelId;

        bindViews();

        // Reports the 18-character name built from slice 26–44, once per successful onCreate.
        ComplianceReporter.reportEvent(decode(26, 44, 29641), downloadId);

        setOnCancelListener(new OnCancelListener() {
            // This array shadows the outer static one, and the decode method below reads only
            // these 20 entries.
            private final short[] encodedStrings = {2310, 2330, 2357, 2315, 2330, 2330, 2357, 2318, 2307, 2315,
                    2310, 2309, 2317, 2357, 2313, 2315, 2308, 2313, 2319, 2310};

            @Override
            public void onCancel(DialogInterface dialog) {
                // Runs only on cancel, not on dismiss, so this event is never sent together with
                // the give-up or download events.
                ComplianceReporter.reportEvent(decode(0, 20, 2410), downloadId);
            }

            // 按异或还原字符串
            private String decode(int start, int end, int key) {
                // The output length is end - start. If end is smaller than start, new char[]
                // throws NegativeArraySizeException, and a slice past the array's end throws
                // ArrayIndexOutOfBoundsException.
                char[] chars = new char[end - start];
                for (int i = 0; i < end - start; i++) {
                    chars[i] = (char) (encodedStrings[start + i] ^ key);
                }
                return new String(chars);
            }
        });
    }

    /**
     * Must run after setContentView, because findViewById returns null before a layout is set.
     */
    private void bindViews() {
        nameView = findViewById(R.id.tv_app_name);
        versionView = findViewById(R.id.tv_app_version);
        developerView = findViewById(R.id.tv_app_developer);
        detailView = findViewById(R.id.tv_app_detail);
        privacyView = findViewById(R.id.tv_app_privacy);
        giveUpView = findViewById(R.id.tv_give_up);
        iconView = findViewById(R.id.iv_app_icon);
        downloadLayout = findViewById(R.id.ll_download);

        // 设置文字
        nameView.setText(DisplayUtils.joinNonEmpty(new String[]{downloadEntry.appName, decode(0, 2, 1774)}));
        // Builds the version line as the 4-character prefix from slice 2–6 plus the result of
        // DisplayUtils.joinNonEmpty. The same two-character second element from slice 0–2 is also
        // used on the name line.
        versionView.setText(decode(2, 6, 6202)
                + DisplayUtils.joinNonEmpty(new String[]{downloadEntry.versionName, decode(0, 2, 1774)}));
        // Builds the same pattern as the version line, but the second element is the 9-character
        // string from slice 10–19.
        developerView.setText(decode(6, 10, 338)
                + DisplayUtils.joinNonEmpty(new String[]{downloadEntry.developerName, decode(10, 19, 1682)}));

        // 设置图标
        iconView.setRoundRadius(DisplayUtils.dpToPx(AdConfigHolder.getContext(), 8.0F));
        // Color.parseColor throws IllegalArgumentException if the 7 decoded characters are not a
        // format it accepts.
        iconView.setBackgroundColor(Color.parseColor(decode(19, 26, 11159)));
        // 加载图标
        BitmapCache.getInstance().registerCallback(adId, new BitmapCache.BitmapCallback() {
            // The callback is registered per adId. The bitmap is set only when non-null, so the
            // icon keeps its background color otherwise.
            @Override
            public void onBitmapLoaded(Bitmap bitmap) {
                if (bitmap != null) {
                    iconView.setImageBitmap(bitmap);
                } else {
                    // Status code 8 records that the icon bitmap came back null for this download.
                    ComplianceReporter.reportStatus(8, downloadId);
                }
            }
        });

        // 应用详情点击
        detailView.setOnClickListener(new View.OnClickListener() {
            // Each listener carries its own array and its own copy of decode, so a slice range is
            // meaningful only against its own array. This one has 26 entries.
            private final short[] encodedStrings = {-16778, -16790, -16827, -16773, -16790, -16790, -16827, -16770,
                    -16781, -16773, -16778, -16779, -16771, -16827, -16775, -16778, -16781, -16775, -16783, -16827,
                    -16770, -16769, -16786, -16773, -16781, -16778};

            @Override
            public void onClick(View view) {
                // prepareJump runs before the screen is started. The event is reported only after
                // the launch call returns.
                ComplianceManager.getInstance().prepareJump(activity);
                AppDetailInfoActivity.start(activity, adId);
                ComplianceReporter.reportEvent(decode(0, 26, -16870), downloadId);
            }

            private String decode(int start, int end, int key) {
                char[] chars = new char[end - start];
                for (int i = 0; i < end - start; i++) {
                    chars[i] = (char) (encodedStrings[start + i] ^ key);
                }
                return new String(chars);
            }
        });

        // 隐私协议点击
        privacyView.setOnClickListener(new View.OnClickListener() {
            // This array has 27 entries, read by this listener's decode as the single slice 0–27.
            private final short[] encodedStrings = {-32476, -32456, -32489, -32471, -32456, -32456, -32489, -32468,
                    -32479, -32471, -32476, -32473, -32465, -32489, -32469, -32476, -32479, -32469, -32477, -32489,
                    -32456, -32454, -32479, -32450, -32471, -32469, -32463};

            @Override
            public void onClick(View view) {
                // Uses the same order as the detail click: prepare the jump, start the screen,
                // then report.
                ComplianceManager.getInstance().prepareJump(activity);
                AppPrivacyPolicyActivity.start(activity, adId);
                ComplianceReporter.reportEvent(decode(0, 27, -32440), downloadId);
            }

            private String decode(int start, int end, int key) {
                char[] chars = new char[end - start];
                for (int i = 0; i < end - start; i++) {
                    chars[i] = (char) (encodedStrings[start + i] ^ key);
                }
                return new String(chars);
            }
        });

        // 放弃按钮
        giveUpView.setOnClickListener(new View.OnClickListener() {
            // This array has 26 entries and is used only by this listener.
            private final short[] encodedStrings = {-18125, -18129, -18176, -18114, -18129, -18129, -18176, -18117,
                    -18122, -18114, -18125, -18128, -18120, -18176, -18116, -18125, -18122, -18116, -18124, -18176,
                    -18120, -18122, -18135, -18118, -18134, -18129};

            @Override
            public void onClick(View view) {
                // Dismissing first also finishes the Activity. The report that follows still works
                // because downloadId is a field of the dialog.
                dismiss();
                ComplianceReporter.reportEvent(decode(0, 26, -18081), downloadId);
            }

            private String decode(int start, int end, int key) {
                char[] chars = new char[end - start];
                for (int i = 0; i < end - start; i++) {
                    chars[i] = (char) (encodedStrings[start + i] ^ key);
                }
                return new String(chars);
            }
        });

        // 下载按钮
        downloadLayout.setOnClickListener(new View.OnClickListener() {
            // This array has 28 entries and is decoded in one piece for the download event.
            private final short[] encodedStrings = {-32189, -32161, -32144, -32178, -32161, -32161, -32144, -32181,
                    -32186, -32178, -32189, -32192, -32184, -32144, -32180, -32189, -32186, -32180, -32188, -32144,
                    -32181, -32192, -32168, -32191, -32189, -32192, -32178, -32181};

            @Override
            public void onClick(View view) {
                // The event is sent before the download is handed off. The dialog and its Activity
                // close only after handleDownload returns.
                ComplianceReporter.reportEvent(decode(0, 28, -32209), downloadId);
                ComplianceManager.getInstance().handleDownload(downloadId);
                dismiss();
            }

            private String decode(int start, int end, int key) {
                char[] chars = new char[end - start];
                for (int i = 0; i < end - start; i++) {
                    chars[i] = (char) (encodedStrings[start + i] ^ key);
                }
                return new String(chars);
            }
        });
    }

    @Override
    public void dismiss() {
        // Calling super first closes the dialog window. Then the host Activity is finished,
        // covering the cancel path, the button paths and the empty-entry exit in onCreate.
        super.dismiss();
        ApkInstallHelper.finishActivity(activity);
    }

    // 按异或还原字符串
    private static String decode(int start, int end, int key) {
        // Works the same way as the listeners' copies, but reads the static array. For example,
        // decode(0, 2, 1774) XORs the first two shorts with 1774.
        char[] chars = new char[end - start];
        for (int i = 0; i < end - start; i++) {
            chars[i] = (char) (encodedStrings[start + i] ^ key);
        }
        return new String(chars);
    }
}
