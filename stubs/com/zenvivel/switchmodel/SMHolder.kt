package com.zenvivel.switchmodel

import android.content.Context
import com.zenvivel.switchmodel.splash.SplashViewBuilder

/**
 * Stand-in for the remote ad-switch service. No server is asked: every switch is off, the order is
 * empty and the hot-start interval is 0 until code (a test) sets them.
 */
class SMHolder private constructor() {
    /** The answer isOpen gives for every switch key. */
    var open = false
    var order: Array<SMADVTypeEnum?> = arrayOf()

    val splash = Splash()
    val hot = Hot()

    fun init(context: Context, packageName: String, versionCode: Int, channel: String) {
    }

    fun isOpen(context: Context, key: String): Boolean = open

    fun getADVModeOrder(context: Context, key: String): Array<SMADVTypeEnum?> = order

    /** Shows no ad: once asked, it reports success after the builder's countdown. */
    class Splash {
        private var builder: SplashViewBuilder? = null

        fun createSplashView(builder: SplashViewBuilder) {
            this.builder = builder
        }

        fun showSplashView() {
            builder?.showNoAd()
        }
    }

    class Hot {
        /** Seconds in the background after which the hot-start ad shows; 0 turns it off. */
        var interval = 0

        fun getHotIntervalTime(context: Context, key: String): Int = interval
    }

    companion object {
        private val instance = SMHolder()

        fun getInstance(): SMHolder = instance
    }
}
