/*
 * Holds ad slot identifiers and type keys and wraps SMHolder switch-model lookups for splash,
 * full-screen video and home-page interstitial ads. Each key is an XOR-encoded slice of
 * encodedStrings read through decodeString: the fields decode once when the object initializes,
 * the lookup keys on every call.
 */
package com.pd.ScreenRecording.util

import android.content.Context
import com.zenvivel.switchmodel.SMADVTypeEnum
import com.zenvivel.switchmodel.SMHolder

object ADVConstant {

    /**
     * Must stay declared above the fields below: object properties initialize in text order, and
     * their decodeString initializers read this array.
     */
    private val encodedStrings = shortArrayOf(
        10197,
        10201,
        10200,
        10178,
        10195,
        10190,
        10178,
        11620,
        11639,
        11630,
        11630,
        11613,
        11636,
        11627,
        11622,
        11623,
        11629,
        30972,
        30960,
        30961,
        30955,
        30970,
        30951,
        30955,
        26630,
        26645,
        26636,
        26636,
        26687,
        26646,
        26633,
        26628,
        26629,
        26639,
        19499,
        19495,
        19494,
        19516,
        19501,
        19504,
        19516,
        29162,
        29165,
        29175,
        29158,
        29169,
        29154,
        29152,
        29175,
        29162,
        29164,
        29165,
        21127,
        21131,
        21130,
        21136,
        21121,
        21148,
        21136,
        19804,
        19807,
        19779,
        19790,
        19804,
        19783,
        4674,
        4686,
        4687,
        4693,
        4676,
        4697,
        4693,
        5486,
        5485,
        5489,
        5500,
        5486,
        5493,
        -533,
        -520,
        -543,
        -543,
        -558,
        -517,
        -540,
        -535,
        -536,
        -542,
        -25414,
        -25417,
        -25420,
        -25421,
        -25422,
        -25424,
        -25419,
        -25424,
        -25417,
        17093,
        17097,
        17100,
        17102,
        17097,
        17098,
        17099,
        17101,
        17096,
        -22256,
        -22256,
        -22241,
        -22244,
        -22248,
        -22256,
        -22244,
        -22246,
        -22241,
        14314,
        14317,
        14327,
        14310,
        14321,
        14306,
        14304,
        14327,
        14314,
        14316,
        14317,
        30014,
        30013,
        29985,
        29996,
        30014,
        29989
    )

    /**
     * 全屏视频广告
     */
    @JvmField
    var JRTT_FULLVIDEO_INFO_ID = decodeString(88, 97, -25469)
    private var FULLVIDEO_ADV_TYPE = decodeString(78, 88, -627)


    /**
     * 开屏广告
     */
    @JvmField
    var JRTT_SPLASH_ID = decodeString(106, 115, -22232)
    private var SPLASH_ADV_TYPE = decodeString(126, 132, 30029)


    /**
     * 开屏广告Id
     */
    const val TX_SPLASH_ID = ""

    @JvmField
    var JRTT_INTERACTION_INFO_ID = decodeString(97, 106, 17148)

    @JvmField
    var MAIN_INTERACTION_ADV_TYPE = decodeString(115, 126, 14211)

    /**
     * Returns the on/off state SMHolder reports for the key decoded from slice 59 to 65;
     * getFullVideoOpen and getMainInteractionOpen work the same way with their own slices.
     */
    fun getSpOpen(context: Context): Boolean {
        return SMHolder.getInstance().isOpen(context, decodeString(59, 65, 19759))
    }

    /**
     * Returns the ordered ad-source list SMHolder keeps for its key; the array type allows null
     * elements.
     */
    fun getSpOrder(context: Context): Array<SMADVTypeEnum?> {
        return SMHolder.getInstance().getADVModeOrder(context, decodeString(72, 78, 5405))
    }

    fun getFullVideoOpen(context: Context): Boolean {
        return SMHolder.getInstance().isOpen(context, decodeString(7, 17, 11522))
    }

    /**
     * ProcessLifecycleObserver.check() reads this on every foreground return and compares it with
     * whole seconds spent in the background; 0 or less disables the video there.
     */
    fun getHotIntervalTime(context: Context): Int {
        return SMHolder.getInstance().hot.getHotIntervalTime(context, decodeString(24, 34, 26720))
    }


    /**
     * 首页插屏广告
     */
    fun getMainInteractionOpen(context: Context): Boolean {
        return SMHolder.getInstance().isOpen(context, decodeString(41, 52, 29059))
    }

    /**
     * Same XOR scheme as the observer's decoder but over this object's own table, so ranges and
     * keys from one file do not apply to the other.
     */
    private fun decodeString(start: Int, end: Int, keyToggle: Int): String {
        val chars: CharArray = CharArray(end - start)
        for (i in start until end) {
            chars[i - start] = (encodedStrings.get(i).toInt() xor keyToggle).toChar()
        }
        return String(chars)
    }
}
