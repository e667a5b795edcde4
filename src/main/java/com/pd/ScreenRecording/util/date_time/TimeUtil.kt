/*
 * Formats a millisecond duration as a clock-style string, choosing an hours-minutes-seconds
 * pattern when hours is positive and a minutes-seconds pattern otherwise. Both patterns are
 * rebuilt on each call by decode from encodedStrings, and output goes through one lazily created
 * Formatter that writes into a shared StringBuilder.
 */
package com.pd.ScreenRecording.util.date_time

import java.util.Formatter
import java.util.Locale

object TimeUtil {
    private var formatBuilder: StringBuilder? = null
    private var formatter: Formatter? = null

    fun getStringForTime(timeMs: Long): String {
        var timeMs = timeMs
        if (formatBuilder == null) {
            formatBuilder = StringBuilder()
            formatter = Formatter(formatBuilder!!, Locale.getDefault())
        }
        // 特殊值按 0 处理
        if (timeMs == -9223372036854775807L) {
            timeMs = 0
        }
        // Adding 500 rounds to the nearest second: 3725400 ms gives 3725 s, so seconds 5, minutes
        // 62 % 60 = 2, hours 1.
        val totalSeconds = (timeMs + 500) / 1000
        val secondsPerMinute = 60
        val seconds = totalSeconds % secondsPerMinute
        val secondsPerHour = secondsPerMinute * secondsPerMinute
        val minutes = totalSeconds / secondsPerMinute % secondsPerMinute
        val hours = totalSeconds / secondsPerHour
        // Clears the previous call's text, because the Formatter only appends to the builder.
        formatBuilder!!.setLength(0)
        return (if (hours > 0) formatter!!.format(
            decode(13, 25, -18586),
            *arrayOf<Any>(hours, minutes, seconds)
        ) else formatter!!.format(
            decode(25, 34, -20409),
            *arrayOf<Any>(minutes, seconds)
        )).toString()
    }

    private val encodedStrings = shortArrayOf(
        -16514, -16539, -16551, -16514, -16520, -16541, -16540, -16531, -16606, -16604, -16604,
        -16604, -16605, -18621, -18686, -18596, -18621, -18602, -18604, -18686, -18596, -18621, -18602, -18604,
        -18686, -20382, -20361, -20363, -20445, -20355, -20382, -20361, -20363, -20445
    )

    // 解码字符串表中 [start, end) 段的字符
    private fun decode(start: Int, end: Int, key: Int): String {
        val dataLength = end - start
        val charArray = CharArray(dataLength)
        for (index in 0..<dataLength) {
            charArray[index] = (encodedStrings[start + index].toInt() xor key).toChar()
        }
        return String(charArray)
    }
}
