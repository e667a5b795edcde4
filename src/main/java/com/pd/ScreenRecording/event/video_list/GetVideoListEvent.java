package com.pd.ScreenRecording.event.video_list;

/**
 * Posted by RecordingService when a new file was written, so that its list can be loaded again.
 */
public class GetVideoListEvent {

    public static GetVideoListEvent newInstance() {
        return new GetVideoListEvent();
    }

    private GetVideoListEvent() {
    }
}
