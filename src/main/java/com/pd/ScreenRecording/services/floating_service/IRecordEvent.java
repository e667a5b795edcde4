package com.pd.ScreenRecording.services.floating_service;

/**
 * What FloatingService does on each state of the recorder.
 */
public interface IRecordEvent {

    void onRecordReady();

    void onRecordStart();

    void onRecordPause();

    void onRecordResume();

    void onRecordStop();

    void onRecordError();
}
