package com.pd.ScreenRecording.event.record_cmd;

/**
 * Command to resume, posted by the record button or the notification; FloatingService carries it out.
 */
public class RcmdResumeEvent {

    public static RcmdResumeEvent newInstance() {
        return new RcmdResumeEvent();
    }

    private RcmdResumeEvent() {
    }
}
