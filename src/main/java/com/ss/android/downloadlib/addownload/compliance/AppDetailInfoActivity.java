/*
 * Screen that lists the permission names of an app detail record, looked up in AppInfoCache by the
 * id passed through start. onCreate finishes the activity through finishActivity when no record is
 * cached; otherwise initViews shows either the list or an empty view. The back button, system back
 * and the download area each report an event with the record's model id. The download area also
 * asks ComplianceManager to handle the download, then closes both this screen and the manager's
 * host activity. Extra keys and event names come from XOR-decoded short arrays, and each anonymous
 * listener holds its own array.
 */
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

public class AppDetailInfoActivity extends Activity {
    /**
     * Copied from the cached record and used for every reported event and for the download
     * hand-off.
     */
    private long modelId;
    private long appDetailId;
    /**
     * The pairs come from the record; only the first string of each pair is shown.
     */
    private List<Pair<String, String>> permissionPairs;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.ttdownloader_activity_app_detail_info);
        // Loading must come before initViews, because initViews reads permissionPairs.
        if (loadDetailInfo()) {
            initViews();
        } else {
            ApkInstallHelper.finishActivity(this);
        }
    }

    public static void start(Activity activity, long detailId) {
        Intent intent = new Intent(activity, AppDetailInfoActivity.class);
        // loadDetailInfo reads this extra back using its own slice of the same array.
        intent.putExtra(decodeString(0, 11, 7504), detailId);
        activity.startActivity(intent);
    }

    private boolean loadDetailInfo() {
        // A missing extra yields 0, which is then looked up like any other id.
        this.appDetailId = getIntent().getLongExtra(decodeString(11, 22, 4343), 0);
        com.ss.android.downloadlib.addownload.speed.AppDetailInfo detailInfo = AppInfoCache.getInstance().get(this.appDetailId);
        if (detailInfo == null) {
            return false;
        }
        this.modelId = detailInfo.modelId;
        // The list must be non-null, since initViews calls isEmpty on it.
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
        // With no permissions, the recycler is hidden and never given an adapter or layout
        // manager.
        if (this.permissionPairs.isEmpty()) {
            this.permissionRecycler.setVisibility(View.GONE);
            this.emptyView.setVisibility(View.VISIBLE);
        } else {
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
            // 1 is LinearLayoutManager.VERTICAL.
            linearLayoutManager.setOrientation(1);
            this.permissionRecycler.setLayoutManager(linearLayoutManager);
            this.permissionRecycler.setAdapter(new PermissionAdapter());
        }
        this.backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The event is reported before finish() so it carries the current model id.
                ComplianceReporter.reportEvent(decodeString(0, 25, -29165), AppDetailInfoActivity.this.modelId);
                AppDetailInfoActivity.this.finish();
            }

            // Each listener has its own array, and its decodeString hides the activity's method of
            // the same name.
            private static short[] encodedStrings = {-29057, -29085, -29108, -29070, -29085, -29085, -29108, -29065, -29066, -29081, -29070, -29062, -29057, -29108, -29072, -29057, -29062, -29072, -29064, -29108, -29072, -29057, -29060, -29088, -29066};

            private static String decodeString(int i, int i2, int i3) {
                char[] cArr = new char[(i2 - i)];
                for (int i4 = 0; i4 < i2 - i; i4++) {
                    cArr[i4] = (char) (encodedStrings[i + i4] ^ i3);
                }
                return new String(cArr);
            }
        });
        this.downloadLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ComplianceReporter.reportEvent(decodeString(0, 28, -18251), AppDetailInfoActivity.this.modelId);
                // The download is handed off before this screen and the host activity are closed.
                ComplianceManager.getInstance().handleDownload(AppDetailInfoActivity.this.modelId);
                ApkInstallHelper.finishActivity(AppDetailInfoActivity.this);
                ApkInstallHelper.finishActivity(ComplianceManager.getInstance().getHostActivity());
            }

            private static short[] encodedStrings = {-18215, -18235, -18198, -18220, -18235, -18235, -18198, -18223, -18224, -18239, -18220, -18212, -18215, -18198, -18218, -18215, -18212, -18218, -18210, -18198, -18223, -18214, -18238, -18213, -18215, -18214, -18220, -18223};

            private static String decodeString(int i, int i2, int i3) {
                char[] cArr = new char[(i2 - i)];
                for (int i4 = 0; i4 < i2 - i; i4++) {
                    cArr[i4] = (char) (encodedStrings[i + i4] ^ i3);
                }
                return new String(cArr);
            }
        });
    }

    private class PermissionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        PermissionAdapter() {
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Each row is a plain TextView built in code, wrapped in an empty anonymous ViewHolder
            // subclass.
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

    @Override
    public void onBackPressed() {
        // Reports its event before the default back behaviour closes the activity.
        ComplianceReporter.reportEvent(decodeString(22, 47, -9247), this.modelId);
        super.onBackPressed();
    }

    private static String decodeString(int i, int i2, int i3) {
        char[] cArr = new char[(i2 - i)];
        for (int i4 = 0; i4 < i2 - i; i4++) {
            cArr[i4] = (char) (encodedStrings[i + i4] ^ i3);
        }
        return new String(cArr);
    }

    /**
     * Holds three slices: [0, 11) and [11, 22) for the extra key, and [22, 47) for the back event.
     */
    private static short[] encodedStrings = {7473, 7456, 7456, 7439, 7481, 7486, 7478, 7487, 7439, 7481, 7476, 4246, 4231, 4231, 4264, 4254, 4249, 4241, 4248, 4264, 4254, 4243, -9331, -9327, -9282, -9344, -9327, -9327, -9282, -9339, -9340, -9323, -9344, -9336, -9331, -9282, -9342, -9331, -9336, -9342, -9334, -9282, -9342, -9331, -9330, -9326, -9340};
}
