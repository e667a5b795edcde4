package com.pd.ScreenRecording.event.record_cmd;

/**
 * Command to pause, posted by the record button or the notification; FloatingService carries it out.
 */
public class RcmdPauseEvent {

    public static RcmdPauseEvent newInstance() {
        return new RcmdPauseEvent();
    }

    private RcmdPauseEvent() {
    }
}
