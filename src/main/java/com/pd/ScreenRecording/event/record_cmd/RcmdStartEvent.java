package com.pd.ScreenRecording.event.record_cmd;

/**
 * Command to start, posted by the record button or the notification; FloatingService carries it out.
 */
public class RcmdStartEvent {

    public static RcmdStartEvent newInstance() {
        return new RcmdStartEvent();
    }

    private RcmdStartEvent() {
    }
}
