/*
 * Immutable event that carries one recorder state. It is made through the static newInstance,
 * because the constructor is private, and toString renders it as RecordErrorEvent{state=...}.
 */
package com.pd.ScreenRecording.event.record;

import com.bratalia.screenrecord.library.recorder.ScreenRecorderManage;

/**
 * Posted by RecordingService when the recorder reports error; carries the recorder's state then.
 */
public class RecordErrorEvent {

    /**
     * Final and set once at creation. A null state is accepted and then prints as state=null.
     */
    private final ScreenRecorderManage.RecordingState state;

    public static RecordErrorEvent newInstance(ScreenRecorderManage.RecordingState state) {
        return new RecordErrorEvent(state);
    }

    private RecordErrorEvent(ScreenRecorderManage.RecordingState state) {
        this.state = state;
    }

    public ScreenRecorderManage.RecordingState getState() {
        return state;
    }

    @Override
    public String toString() {
        return "RecordErrorEvent{state=" + state + "}";
    }
}
