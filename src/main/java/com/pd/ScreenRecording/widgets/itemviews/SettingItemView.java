package com.pd.ScreenRecording.widgets.itemviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.pd.ScreenRecording.R;

/**
 * Settings row: a title on the left and, on the right, a text, a permission icon, a switch and a
 * "more" arrow, each shown as the screen asks; dividers above and below.
 */
public class SettingItemView extends RelativeLayout {
    private TextView mTvTitle;
    private TextView mTvRight;
    private ImageView mIvPermission;
    private SwitchCompat mSwitch;
    private View mMore;
    private View mTopDivider;
    private View mBottomDivider;

    public SettingItemView(Context context) {
        this(context, null);
    }

    public SettingItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.item_setting_view, this, true);
        mTvTitle = findViewById(R.id.tv_siv_title);
        mTvRight = findViewById(R.id.tv_siv_right);
        mIvPermission = findViewById(R.id.iv_siv_permission);
        mSwitch = findViewById(R.id.sw_siv);
        mMore = findViewById(R.id.tv_siv_more);
        mTopDivider = findViewById(R.id.v_siv_top_divider);
        mBottomDivider = findViewById(R.id.v_siv_bottom_divider);
    }

    public void setTitle(String title) {
        mTvTitle.setText(title);
    }

    public void showSwitch(boolean show) {
        mSwitch.setVisibility(show ? VISIBLE : GONE);
    }

    /** Right text beside the "more" arrow. */
    public void setRightTextMore(String text) {
        mTvRight.setText(text);
        mMore.setVisibility(VISIBLE);
    }

    /** Right text alone, without the arrow. */
    public void setRightText(String text) {
        mTvRight.setText(text);
        mMore.setVisibility(GONE);
    }


    public void showPermissionIcon(boolean show, boolean granted) {
        mIvPermission.setVisibility(show ? VISIBLE : GONE);
        mIvPermission.setImageResource(granted ? R.mipmap.ic_permission_ok : R.mipmap.ic_permission_error);
    }

    public void showMoreIcon(boolean show) {
        mMore.setVisibility(show ? VISIBLE : GONE);
    }

    public void showTopDivider(boolean show) {
        mTopDivider.setVisibility(show ? VISIBLE : GONE);
    }

    public void showBottomDivider(boolean show) {
        mBottomDivider.setVisibility(show ? VISIBLE : GONE);
    }

    /** Takes the row out of the screen: no height, not shown. */
    public void hideLayout(RelativeLayout.LayoutParams lp) {
        lp.height = 0;
        setLayoutParams(lp);
        setVisibility(GONE);
    }
}
