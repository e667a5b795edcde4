package com.ss.android.downloadlib.addownload.speed;

/** Lock object of SpeedReporter's creation. */
public class SpeedMonitor {
}
