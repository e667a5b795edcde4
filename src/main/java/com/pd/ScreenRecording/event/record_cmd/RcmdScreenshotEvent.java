package com.pd.ScreenRecording.event.record_cmd;

/**
 * Command to take a screenshot, posted by the record button or the notification; FloatingService carries it out.
 */
public class RcmdScreenshotEvent {

    public static RcmdScreenshotEvent newInstance() {
        return new RcmdScreenshotEvent();
    }

    private RcmdScreenshotEvent() {
    }
}
