package com.zenvivel.umlibrary

import android.content.Context
import android.util.Log

/**
 * Stand-in for the analytics service: it sends nothing and only logs each call.
 */
object UMPostUtils {
    private const val TAG = "UMPostUtils"

    fun preInit(context: Context, key: String, channel: String) {
        Log.d(TAG, "preInit $channel")
    }

    fun initAuto(context: Context, key: String, channel: String) {
        Log.d(TAG, "initAuto $channel")
    }

    fun submitPolicyGrant(context: Context, granted: Boolean) {
        Log.d(TAG, "submitPolicyGrant $granted")
    }

    fun onEvent(context: Context, event: String) {
        Log.d(TAG, "onEvent $event")
    }

    fun onEventMap(context: Context?, event: String, map: Map<String, String>) {
        Log.d(TAG, "onEventMap $event $map")
    }

    fun onActivityResume(context: Context) {
    }

    fun onActivityPause(context: Context) {
    }
}
