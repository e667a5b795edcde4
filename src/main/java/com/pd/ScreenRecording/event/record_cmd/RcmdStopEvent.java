package com.pd.ScreenRecording.event.record_cmd;

/**
 * Command to stop, posted by the record button or the notification; FloatingService carries it out.
 */
public class RcmdStopEvent {

    public static RcmdStopEvent newInstance() {
        return new RcmdStopEvent();
    }

    private RcmdStopEvent() {
    }
}
