/*
 * Looks up a content Uri through the content resolver, asking for one column whose name decode
 * rebuilds from ENCODED, and returns that column's string from the first row. It returns an empty
 * string when nothing is found.
 */
package com.zenvivel.dtcommon.utils

import android.content.Context
import android.net.Uri

object ImageUtils {
    // XOR-encoded string data, read through decode()
    private val ENCODED = shortArrayOf(
        13673, 13669, 13668, 13694, 13679, 13682, 13694, 11393, 11398, 11421, 6327, 6284, 6281,
        6300, 6281
    )

    fun getPathByUri(context: Context, uri: Uri): String {
        // ret stays null when the resolver is absent, the query yields no cursor, or the result
        // has no rows.
        var ret: String? = null
        val column = decode(10, 15, 6376)
        val cursor = context.contentResolver?.query(
            uri,
            arrayOf(column),
            null,
            null,
            null
        )
        cursor?.use {
            if (it.moveToFirst()) {
                // getColumnIndexOrThrow throws IllegalArgumentException if the column is missing
                // from the result.
                ret = it.getString(it.getColumnIndexOrThrow(column))
            }
        }
        return ret ?: ""
    }

    private fun decode(start: Int, end: Int, key: Int): String {
        val chars = CharArray(end - start)
        for (i in 0 until end - start) {
            // Each output char is ENCODED[start + i] XORed with key, with end exclusive.
            chars[i] = (ENCODED[start + i].toInt() xor key).toChar()
        }
        return String(chars)
    }

}
