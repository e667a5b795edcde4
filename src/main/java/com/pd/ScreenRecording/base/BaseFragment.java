/*
 * Abstract fragment base exposing a shared argument key and a root view field; subclasses supply
 * initData and initViews(root).
 */
package com.pd.ScreenRecording.base;

import android.view.View;

import androidx.fragment.app.Fragment;

public abstract class BaseFragment extends Fragment {

    private static short[] ENCRYPTED = {-1247, -1233, -1229, -1259, -1236, -1224, -1237, -1235, -1241, -1233, -1244, -1218,
            -1259, -1237, -1224, -1235, -1217, -1241, -1233, -1244, -1218};

    /**
     * Built from the full 21-entry table during static init, after ENCRYPTED, which is declared
     * first.
     */
    protected static String KEY_FRAGMENT_ARGUMENT = decryptString(0, 21, -1206);

    /**
     * Left for subclasses to assign; nothing here sets it.
     */
    protected View mRoot;

    private static String decryptString(int start, int end, int key) {
        char[] chars = new char[end - start];
        for (int index = 0; index < end - start; index++) {
            chars[index] = (char) (ENCRYPTED[start + index] ^ key);
        }
        return new String(chars);
    }

    protected abstract void initData();

    /**
     * 初始化控件
     */
    public abstract void initViews(View root);
}
