package com.pd.ScreenRecording.event.video_list;

/**
 * Posted by RecordingService when a new file was written, so that its list can be loaded again.
 */
public class GetImgListEvent {

    public static GetImgListEvent newInstance() {
        return new GetImgListEvent();
    }

    private GetImgListEvent() {
    }
}
