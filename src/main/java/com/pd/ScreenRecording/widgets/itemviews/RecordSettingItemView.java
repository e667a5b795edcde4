/*
 * Draws one recording-setting row whose right side shows a three-way text choice group, a switch,
 * or a text label, plus a second label that can appear alongside. All constructors call init,
 * which inflates item_record_setting, caches the children, hides both labels, and wires click and
 * check listeners that restyle the choices and forward events to the registered EventListener.
 * Callers choose the mode with setSelectedItem or setRightPlaceHolder and fill the row with
 * setItems, setIcon and setTitle. setTextViewSelected keeps one choice highlighted at a time.
 */
package com.pd.ScreenRecording.widgets.itemviews;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.blankj.utilcode.util.ColorUtils;
import com.blankj.utilcode.util.ObjectUtils;
import com.pd.ScreenRecording.R;

public class RecordSettingItemView extends RelativeLayout {

    private static final int TYPE_SWITCH = 0;
    private static final int TYPE_CHOICE = 1;
    private static final int TYPE_TEXT = 2;

    /**
     * Built at class load from all 21 entries of the table in the static decodeString, using key
     * 21446.
     */
    private static String TAG = decodeString(0, 21, 21446);

    private ImageView mIvIcon;
    private TextView mTvTitle;

    private RelativeLayout mRlChoice;
    private TextView mTvChoice0;
    private TextView mTvChoice1;
    private TextView mTvChoice2;

    private SwitchCompat mSwitch;
    private TextView mTvRight;
    private TextView mTvRight2;

    /**
     * Holds a single listener, which each setEventListener call replaces. It may be null; every
     * callback site checks it first, so events raised before registration are dropped.
     */
    private EventListener mEventListener;

    /**
     * onItemSelected gets the position of the tapped choice view (choice0 reports 0, choice2
     * reports 2). onSwitch gets the switch's new checked state, including changes made from code.
     */
    public interface EventListener {
        void onItemSelected(int type);

        void onSwitch(boolean open);
    }

    public void setEventListener(EventListener l) {
        this.mEventListener = l;
    }

    public RecordSettingItemView(Context context) {
        super(context);
        init();
    }

    public RecordSettingItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RecordSettingItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public RecordSettingItemView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.item_record_setting, this, true);

        mIvIcon = findViewById(R.id.iv_irs_icon);
        mTvTitle = findViewById(R.id.tv_irs_title);

        mRlChoice = findViewById(R.id.rl_irs_choices);
        mTvChoice0 = findViewById(R.id.tv_irs_choice0);
        mTvChoice1 = findViewById(R.id.tv_irs_choice1);
        mTvChoice2 = findViewById(R.id.tv_irs_choice2);

        mSwitch = findViewById(R.id.sw_irs);

        mTvRight = findViewById(R.id.tv_irs_right);
        mTvRight2 = findViewById(R.id.tv_irs_right2);
        // Both right-hand labels start hidden (mTvRight at the end of init), so they only appear
        // after setRightPlaceHolder or setRightPlaceHolder2.
        mTvRight2.setVisibility(GONE);

        // Each choice highlights itself before notifying, so the highlight updates even when no
        // listener is set.
        mTvChoice0.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setTextViewSelected((TextView) v);
                if (ObjectUtils.isNotEmpty(mEventListener)) {
                    mEventListener.onItemSelected(0);
                }
            }
        });

        mTvChoice1.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setTextViewSelected((TextView) v);
                if (ObjectUtils.isNotEmpty(mEventListener)) {
                    mEventListener.onItemSelected(1);
                }
            }
        });

        mTvChoice2.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setTextViewSelected((TextView) v);
                if (ObjectUtils.isNotEmpty(mEventListener)) {
                    mEventListener.onItemSelected(2);
                }
            }
        });

        // Fires for user toggles, and for setChecked calls from setSelectedItem and
        // setSwitchEnable whenever the state actually changes. Those setters can therefore reach
        // onSwitch too.
        mSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            // This table belongs to the listener. Inside this anonymous class, the name
            // decodeString resolves to the inner method below, not the outer static one.
            private final short[] __s = {(short) 12239, (short) 12238, (short) 12259, (short) 12232, (short) 12229, (short) 12227, (short) 12235, (short) 12229, (short) 12228, (short) 12259, (short) 12232, (short) 12225, (short) 12238, (short) 12231, (short) 12229, (short) 12228, (short) 12186, (short) 12160, (short) 6971, (short) 6924, (short) 6922, (short) 6918, (short) 6939, (short) 6925, (short) 6970, (short) 6924, (short) 6941, (short) 6941, (short) 6912, (short) 6919, (short) 6926, (short) 6944, (short) 6941, (short) 6924, (short) 6916, (short) 6975, (short) 6912, (short) 6924, (short) 6942};

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Entries 0 to 17 give an 18-char prefix, to which "true" or "false" is appended.
                // Entries 18 to 38 give the 21-char log tag. Each range uses its own key.
                String message = decodeString(0, 18, 12192) + isChecked;
                Log.d(decodeString(18, 39, 7017), message);
                if (ObjectUtils.isNotEmpty(mEventListener)) {
                    mEventListener.onSwitch(isChecked);
                }
            }

            // Uses the same per-entry XOR as the outer method, but over this listener's 39-entry
            // table. The two calls above cover it as 0 to 18 and 18 to 39.
            private String decodeString(int start, int end, int key) {
                char[] out = new char[end - start];

                for (int i = 0; i < (end - start); i++) {

                    out[i] = (char) (__s[start + i] ^ key);
                }

                return new String(out);
            }
        });

        mTvRight.setVisibility(GONE);
    }

    /**
     * 设置item选中的
     *
     */
    public void setSelectedItem(int type, boolean isChecked) {
        // Maps type to the choice views in reverse: 0 highlights choice2 and 2 highlights choice0.
        // This matches setItems, which puts s1 in choice2, so type 0 selects s1. isChecked is read
        // only in the default branch, where any other type puts the row in switch mode.
        switch (type) {
            case 0:
                mRlChoice.setVisibility(VISIBLE);
                mSwitch.setVisibility(GONE);
                setTextViewSelected(mTvChoice2);
                break;

            case 1:
                mRlChoice.setVisibility(VISIBLE);
                mSwitch.setVisibility(GONE);
                setTextViewSelected(mTvChoice1);
                break;

            case 2:
                mRlChoice.setVisibility(VISIBLE);
                mSwitch.setVisibility(GONE);
                setTextViewSelected(mTvChoice0);
                break;

            default:
                mRlChoice.setVisibility(GONE);
                mSwitch.setVisibility(VISIBLE);
                mSwitch.setChecked(isChecked);
        }
    }

    /**
     * setChecked works whether or not the switch is clickable. With enable false the user cannot
     * toggle it, but this call still changes its state and may fire onSwitch.
     */
    public void setSwitchEnable(boolean enable, boolean selected) {
        mSwitch.setChecked(selected);
        mSwitch.setClickable(enable);
    }

    /**
     * Arguments land in reverse view order: s1 in choice2, s2 in choice1, s3 in choice0.
     */
    public void setItems(String s1, String s2, String s3) {
        mTvChoice0.setText(s3);
        mTvChoice1.setText(s2);
        mTvChoice2.setText(s1);
    }

    public void setIcon(int resId) {
        mIvIcon.setImageResource(resId);
    }

    public void setTitle(String title) {
        mTvTitle.setText(title);
    }

    /**
     * Text mode shows mTvRight and hides the switch and the choice group. setSelectedItem does not
     * hide mTvRight again, so switching modes afterwards leaves this label visible.
     */
    public void setRightPlaceHolder(String text) {
        mTvRight.setVisibility(VISIBLE);
        mSwitch.setVisibility(GONE);
        mRlChoice.setVisibility(GONE);
        mTvRight.setText(text);
    }

    /**
     * Shows the second label without touching the other controls, so it can sit alongside any
     * mode.
     */
    public void setRightPlaceHolder2(String text) {
        mTvRight2.setVisibility(VISIBLE);
        mTvRight2.setText(text);
    }

    /**
     * Compares ids, not references. Any view other than choice0 or choice1, including choice2,
     * takes the last branch and becomes the highlighted one.
     */
    private void setTextViewSelected(TextView view) {
        if (view.getId() == R.id.tv_irs_choice0) {
            mTvChoice0.setTextColor(Color.WHITE);
            mTvChoice1.setTextColor(ColorUtils.getColor(R.color.rf_item_text_unselected));
            mTvChoice2.setTextColor(ColorUtils.getColor(R.color.rf_item_text_unselected));

            mTvChoice0.setBackgroundResource(R.drawable.bg_choice_text_selected);
            mTvChoice1.setBackgroundResource(R.drawable.bg_choice_text_unselected);
            mTvChoice2.setBackgroundResource(R.drawable.bg_choice_text_unselected);
        } else if (view.getId() == R.id.tv_irs_choice1) {
            mTvChoice0.setTextColor(ColorUtils.getColor(R.color.rf_item_text_unselected));
            mTvChoice1.setTextColor(Color.WHITE);
            mTvChoice2.setTextColor(ColorUtils.getColor(R.color.rf_item_text_unselected));

            mTvChoice0.setBackgroundResource(R.drawable.bg_choice_text_unselected);
            mTvChoice1.setBackgroundResource(R.drawable.bg_choice_text_selected);
            mTvChoice2.setBackgroundResource(R.drawable.bg_choice_text_unselected);
        } else {
            mTvChoice0.setTextColor(ColorUtils.getColor(R.color.rf_item_text_unselected));
            mTvChoice1.setTextColor(ColorUtils.getColor(R.color.rf_item_text_unselected));
            mTvChoice2.setTextColor(Color.WHITE);

            mTvChoice0.setBackgroundResource(R.drawable.bg_choice_text_unselected);
            mTvChoice1.setBackgroundResource(R.drawable.bg_choice_text_unselected);
            mTvChoice2.setBackgroundResource(R.drawable.bg_choice_text_selected);
        }
    }

    /**
     * Uses the same XOR as the other tables. TAG asks for 0 to 21, the whole table, giving 21
     * chars; a range past the table would throw during class initialisation.
     */
    private static java.lang.String decodeString(int start, int end, int key) {
        final short __s[] = {(short) 21396, (short) 21411, (short) 21413, (short) 21417, (short) 21428, (short) 21410, (short) 21397, (short) 21411, (short) 21426, (short) 21426, (short) 21423, (short) 21416, (short) 21409, (short) 21391, (short) 21426, (short) 21411, (short) 21419, (short) 21392, (short) 21423, (short) 21411, (short) 21425};

        char[] out = new char[end - start];

        for (int i = 0; i < (end - start); i++) {

            out[i] = (char) (__s[start + i] ^ key);
        }

        return new String(out);
    }
}
