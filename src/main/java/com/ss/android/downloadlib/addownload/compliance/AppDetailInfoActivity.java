package com.ss.android.downloadlib.addownload.compliance;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bytedance.sdk.openadsdk.R;
import com.ss.android.socialbase.appdownloader.ApkInstallHelper;

import java.util.List;

/**
 * Shows the permission list for one cached app-detail entry. It finishes at once when the entry
 * cannot be found.
 */
public class AppDetailInfoActivity extends Activity {
    private long modelId;
    private long appDetailId;
    private List<Pair<String, String>> permissionPairs;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.ttdownloader_activity_app_detail_info);
        // initViews reads permissionPairs, so it runs only after loadDetailInfo has filled it.
        if (loadDetailInfo()) {
            initViews();
        } else {
            ApkInstallHelper.finishActivity(this);
        }
    }

    /**
     * Stores the detail id as a long extra that loadDetailInfo reads back in the new activity.
     */
    public static void start(Activity activity, long detailId) {
        Intent intent = new Intent(activity, AppDetailInfoActivity.class);
        intent.putExtra(decodeString(0, 11, 7504), detailId);
        activity.startActivity(intent);
    }

    private boolean loadDetailInfo() {
        // A missing extra yields 0, which is then looked up in the cache like any other id.
        this.appDetailId = getIntent().getLongExtra(decodeString(11, 22, 4343), 0);
        com.ss.android.downloadlib.addownload.speed.AppDetailInfo detailInfo = AppInfoCache.getInstance().get(this.appDetailId);
        if (detailInfo == null) {
            return false;
        }
        this.modelId = detailInfo.modelId;
        this.permissionPairs = detailInfo.permissionPairs;
        return true;
    }

    private ImageView backButton;
    private TextView emptyView;
    private LinearLayout downloadLayout;
    private RecyclerView permissionRecycler;

    private void initViews() {
        this.backButton = (ImageView) findViewById(R.id.iv_detail_back);
        this.emptyView = (TextView) findViewById(R.id.tv_empty);
        this.permissionRecycler = (RecyclerView) findViewById(R.id.permission_list);
        this.downloadLayout = (LinearLayout) findViewById(R.id.ll_download);
        // With no permissions the list is hidden and no adapter is set. Only the empty text shows.
        if (this.permissionPairs.isEmpty()) {
            this.permissionRecycler.setVisibility(View.GONE);
            this.emptyView.setVisibility(View.VISIBLE);
        } else {
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
            // 1 is the vertical orientation.
            linearLayoutManager.setOrientation(1);
            this.permissionRecycler.setLayoutManager(linearLayoutManager);
            this.permissionRecycler.setAdapter(new PermissionAdapter());
        }
        this.backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The event is sent before finish, while modelId is still in use by this instance.
                ComplianceReporter.reportEvent(decodeString(0, 25, -29165), AppDetailInfoActivity.this.modelId);
                AppDetailInfoActivity.this.finish();
            }

            private static short[] encodedStrings = {(short) -29057, (short) -29085, (short) -29108, (short) -29070, (short) -29085, (short) -29085, (short) -29108, (short) -29065, (short) -29066, (short) -29081, (short) -29070, (short) -29062, (short) -29057, (short) -29108, (short) -29072, (short) -29057, (short) -29062, (short) -29072, (short) -29064, (short) -29108, (short) -29072, (short) -29057, (short) -29060, (short) -29088, (short) -29066};

            private static String decodeString(int i, int i2, int i3) {
                char[] cArr = new char[(i2 - i)];
                for (int i4 = 0; i4 < i2 - i; i4++) {
                    cArr[i4] = (char) (encodedStrings[i + i4] ^ i3);
                }
                return new String(cArr);
            }
        });
        // Reports the event, hands the download to ComplianceManager, then closes this screen and
        // the host activity, in that order.
        this.downloadLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ComplianceReporter.reportEvent(decodeString(0, 28, -18251), AppDetailInfoActivity.this.modelId);
                ComplianceManager.getInstance().handleDownload(AppDetailInfoActivity.this.modelId);
                ApkInstallHelper.finishActivity(AppDetailInfoActivity.this);
                // The host activity comes from ComplianceManager, so this closes a screen this
                // class did not open.
                ApkInstallHelper.finishActivity(ComplianceManager.getInstance().getHostActivity());
            }

            private static short[] encodedStrings = {(short) -18215, (short) -18235, (short) -18198, (short) -18220, (short) -18235, (short) -18235, (short) -18198, (short) -18223, (short) -18224, (short) -18239, (short) -18220, (short) -18212, (short) -18215, (short) -18198, (short) -18218, (short) -18215, (short) -18212, (short) -18218, (short) -18210, (short) -18198, (short) -18223, (short) -18214, (short) -18238, (short) -18213, (short) -18215, (short) -18214, (short) -18220, (short) -18223};

            private static String decodeString(int i, int i2, int i3) {
                char[] cArr = new char[(i2 - i)];
                for (int i4 = 0; i4 < i2 - i; i4++) {
                    cArr[i4] = (char) (encodedStrings[i + i4] ^ i3);
                }
                return new String(cArr);
            }
        });
    }

    /**
     * One plain TextView per permission, showing only the first element of its pair.
     */
    private class PermissionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        PermissionAdapter() {
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            TextView textView = new TextView(parent.getContext());
            return new RecyclerView.ViewHolder(textView) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            Pair<String, String> permission = permissionPairs.get(position);
            ((TextView) holder.itemView).setText(permission.first);
        }

        @Override
        public int getItemCount() {
            return permissionPairs.size();
        }
    }

    /**
     * Reports the back event before the default handling finishes the activity.
     */
    @Override
    public void onBackPressed() {
        ComplianceReporter.reportEvent(decodeString(22, 47, -9247), this.modelId);
        super.onBackPressed();
    }

    /**
     * Each anonymous listener has its own table and decoder. Slice indices therefore refer only to
     * the table of the class they appear in.
     */
    private static String decodeString(int i, int i2, int i3) {
        char[] cArr = new char[(i2 - i)];
        for (int i4 = 0; i4 < i2 - i; i4++) {
            cArr[i4] = (char) (encodedStrings[i + i4] ^ i3);
        }
        return new String(cArr);
    }

    private static short[] encodedStrings = {(short) 7473, (short) 7456, (short) 7456, (short) 7439, (short) 7481, (short) 7486, (short) 7478, (short) 7487, (short) 7439, (short) 7481, (short) 7476, (short) 4246, (short) 4231, (short) 4231, (short) 4264, (short) 4254, (short) 4249, (short) 4241, (short) 4248, (short) 4264, (short) 4254, (short) 4243, (short) -9331, (short) -9327, (short) -9282, (short) -9344, (short) -9327, (short) -9327, (short) -9282, (short) -9339, (short) -9340, (short) -9323, (short) -9344, (short) -9336, (short) -9331, (short) -9282, (short) -9342, (short) -9331, (short) -9336, (short) -9342, (short) -9334, (short) -9282, (short) -9342, (short) -9331, (short) -9330, (short) -9326, (short) -9340};
}
