/*
 * Portrait-locked AppCompat base activity: onCreate shows the status and navigation bars and
 * inflates the layout id a subclass returns, and onDestroy cancels toasts. initViews and initData
 * are only declared here; onCreate calls neither.
 */
package com.pd.ScreenRecording.base;

import android.content.pm.ActivityInfo;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;

import com.blankj.utilcode.util.BarUtils;
import com.blankj.utilcode.util.ToastUtils;

public abstract class BaseActivity extends AppCompatActivity {

    private static short[] ENCRYPTED = {17128, 17099, 17113, 17103, 17131, 17097, 17118, 17091, 17116, 17091, 17118, 17107};
    /**
     * Declared after ENCRYPTED so the table is already set when static init runs decryptString.
     */
    private static String TAG = decryptString(0, 12, 17066);

    static {
        //启用资源中矢量图的兼容加载
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        BarUtils.setStatusBarVisibility(this, true);
        BarUtils.setNavBarVisibility(this, true);
        // getLayoutId is called during super's lifecycle setup, so subclasses must not depend on
        // their own fields being initialised there.
        setContentView(getLayoutId());
    }

    @Override
    protected void onDestroy() {
        // Cancels any showing toast before the activity is torn down.
        ToastUtils.cancel();
        super.onDestroy();
    }

    private static String decryptString(int start, int end, int key) {
        char[] chars = new char[end - start];
        for (int index = 0; index < end - start; index++) {
            chars[index] = (char) (ENCRYPTED[start + index] ^ key);
        }
        return new String(chars);
    }

    /**
     * 获取ContentView ID
     */
    protected abstract int getLayoutId();

    /**
     * 初始化控件
     */
    protected abstract void initViews();

    /**
     * 加载数据
     */
    protected abstract void initData();
}
