/*
 * Shows one permission row made of a title, a subtitle and a status icon, inflated from
 * item_permission_setting. Every constructor passes through init, which inflates the layout into
 * this view and caches the three child views. setTitle, setSubTitle, setTitles and setStatus then
 * write into those cached views. The public static title and subtitle strings are built once, at
 * class load, by decodeString from slices of one short table, and callers can pass them to
 * setTitles.
 */
package com.pd.ScreenRecording.widgets.itemviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pd.ScreenRecording.R;

public class PermissionItemView extends RelativeLayout {

    private TextView mTvTitle;
    private TextView mTvSubTitle;
    private ImageView mIvStatus;

    /**
     * Each string is the slice [start, end) of the table in decodeString, XORed with its own key.
     * The ten slices are adjacent ranges running from 0 to 112. For example, AUDIO_TITLE takes the
     * 4 entries 16 to 19 and AUDIO_SUB_TITLE takes the 16 entries 0 to 15.
     */
    public static String AUDIO_TITLE        = decodeString(16, 20, 7927);
    public static String CAMERA_TITLE       = decodeString(37, 42, -31160);
    public static String STORAGE_TITLE      = decodeString(106, 112, -13325);
    public static String OVERLAY_TITLE      = decodeString(59, 68, 25731);
    public static String PHONE_STATE_TITLE  = decodeString(83, 89, -31645);

    public static String AUDIO_SUB_TITLE        = decodeString(0, 16, -30174);
    public static String CAMERA_SUB_TITLE       = decodeString(20, 37, 24277);
    public static String STORAGE_SUB_TITLE      = decodeString(89, 106, -29772);
    public static String OVERLAY_SUB_TITLE      = decodeString(42, 59, 7540);
    public static String PHONE_STATE_SUB_TITLE  = decodeString(68, 83, -32375);

    public PermissionItemView(Context context) {
        super(context);
        init(context);
    }

    public PermissionItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PermissionItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public PermissionItemView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    /**
     * With attachToRoot true, this RelativeLayout becomes the parent of the inflated views, which
     * is why findViewById on this finds them. An id missing from the layout leaves its field null,
     * and the matching setter then throws.
     */
    private void init(Context context) {
        LayoutInflater.from(context).inflate(R.layout.item_permission_setting, this, true);

        mTvTitle = findViewById(R.id.tv_ips_title);
        mTvSubTitle = findViewById(R.id.tv_ips_sub_title);
        mIvStatus = findViewById(R.id.iv_ips_status);
    }

    public void setTitle(String title) {
        mTvTitle.setText(title);
    }

    public void setSubTitle(String subTitle) {
        mTvSubTitle.setText(subTitle);
    }

    public void setTitles(String title, String subTitle) {
        setTitle(title);
        setSubTitle(subTitle);
    }

    /**
     * True shows ic_permission_ok and false shows ic_permission_error. Until the first call, the
     * icon is whatever the layout gives it.
     */
    public void setStatus(boolean status) {
        if (status) {
            mIvStatus.setImageResource(R.mipmap.ic_permission_ok);
        } else {
            mIvStatus.setImageResource(R.mipmap.ic_permission_error);
        }
    }

    /**
     * Builds a string of end - start chars by XORing each short in the range with key and keeping
     * the low 16 bits as a char. start == end gives an empty string, end < start throws
     * NegativeArraySizeException, and a range past the table throws on the array read. The table
     * is a local array, so it is rebuilt on every call; the only calls are the static field
     * initialisers above.
     */
    private static java.lang.String decodeString(int start, int end, int key) {
        final short __s[] = {(short) -5904, (short) -2817, (short) -7866, (short) -4767, (short) 7282, (short) 29998, (short) -10889, (short) -10220, (short) -858, (short) 996, (short) 4787, (short) -10716, (short) -6525, (short) -4821, (short) -11566, (short) 7633, (short) 16802, (short) -30460, (short) 31156, (short) -30553, (short) 15367, (short) 8200, (short) 13745, (short) 14742, (short) -14203, (short) -24103, (short) 723, (short) 15157, (short) 12800, (short) 469, (short) 2810, (short) 3224, (short) 8635, (short) 4334, (short) 14968, (short) 13556, (short) 474, (short) -7668, (short) -10617, (short) -8324, (short) -7925, (short) 4120, (short) 32678, (short) 25513, (short) 30224, (short) 31287, (short) -29916, (short) -7560, (short) 16754, (short) 30868, (short) 29089, (short) 17012, (short) 18779, (short) 32216, (short) 28698, (short) 17055, (short) 32259, (short) 32381, (short) -30246, (short) 13227, (short) 13813, (short) 10837, (short) 14871, (short) 4523, (short) 10889, (short) 14529, (short) 701, (short) 7609, (short) -7333, (short) -172, (short) -5395, (short) -6454, (short) 6105, (short) 32389, (short) -8817, (short) -7063, (short) -4772, (short) 3666, (short) 2501, (short) -8762, (short) -8228, (short) -8484, (short) -11329, (short) -6616, (short) -7335, (short) -2347, (short) -7070, (short) -7392, (short) 4659, (short) -5786, (short) -2711, (short) -7984, (short) -4873, (short) 7652, (short) 29880, (short) -10318, (short) -4524, (short) -6303, (short) -341, (short) -5724, (short) 626, (short) 4901, (short) -9060, (short) -5633, (short) -4978, (short) -9679, (short) -28501, (short) -25765, (short) -31554, (short) -19299, (short) -21328, (short) 23971};

        char[] out = new char[end - start];

        for (int i = 0; i < (end - start); i++) {

            out[i] = (char) (__s[start + i] ^ key);
        }

        return new String(out);
    }
}
