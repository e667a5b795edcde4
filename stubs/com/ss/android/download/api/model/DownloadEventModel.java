// Stand-in for the ad SDK's download API module (not in the tree, not served): only the members the tree calls.
package com.ss.android.download.api.model;

import org.json.JSONObject;

/** One ad download event, handed to the host's event sink. */
public class DownloadEventModel {
    private String tag;
    private String label;
    private String logExtra;
    private boolean v3Event;
    private boolean enableNewActivity;
    private long extValue;
    private int sourceType;
    private int downloadMode;
    private JSONObject extJson;
    private boolean enableInterceptor;
    private int modelType;
    private int eventSource;
    private boolean enableBackDialog;

    public boolean isV3Event() {
        return v3Event;
    }

    public String getLabel() {
        return label;
    }

    public JSONObject getExtJson() {
        return extJson;
    }

    public static class Builder {
        private final DownloadEventModel m = new DownloadEventModel();

        public Builder setTag(String v) { m.tag = v; return this; }
        public Builder setLabel(String v) { m.label = v; return this; }
        public Builder setLogExtra(String v) { m.logExtra = v; return this; }
        public Builder setEnableV3Event(boolean v) { m.v3Event = v; return this; }
        public Builder setEnableNewActivity(boolean v) { m.enableNewActivity = v; return this; }
        public Builder setExtValue(long v) { m.extValue = v; return this; }
        public Builder setSourceType(int v) { m.sourceType = v; return this; }
        public Builder setDownloadMode(int v) { m.downloadMode = v; return this; }
        public Builder setExtJson(JSONObject v) { m.extJson = v; return this; }
        public Builder setEnableInterceptor(boolean v) { m.enableInterceptor = v; return this; }
        public Builder setModelType(int v) { m.modelType = v; return this; }
        public Builder setEventSource(int v) { m.eventSource = v; return this; }
        public Builder setEnableBackDialog(boolean v) { m.enableBackDialog = v; return this; }

        public DownloadEventModel build() {
            return m;
        }
    }
}
