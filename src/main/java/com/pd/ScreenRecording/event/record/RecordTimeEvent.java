package com.pd.ScreenRecording.event.record;

/**
 * Posted by RecordingService on every timer tick with the elapsed time as text ("" once stopped).
 */
public class RecordTimeEvent {

    private final String text;

    public static RecordTimeEvent newInstance(String text) {
        return new RecordTimeEvent(text);
    }

    private RecordTimeEvent(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
