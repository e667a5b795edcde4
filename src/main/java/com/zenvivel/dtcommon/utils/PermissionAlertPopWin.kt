/*
 * Builds a full-screen popup from a layout that shows a message and one button. Tapping the button
 * calls the callback's onClickAgree, and tapping the body dismisses the popup. An empty message or
 * label leaves the layout's own text in place. The default button label is rebuilt by the
 * companion's decode from its ENCODED table.
 */
package com.zenvivel.dtcommon.utils

import android.content.Context
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow
import android.widget.RelativeLayout
import android.widget.TextView
import com.zenvivel.dtcommon.R

class PermissionAlertPopWin(
    mContext: Context?,
    val msg: String,
    btnName: String = decode(10, 12, 6178),
    var itemsOnClick: onClickCallback?,
) : PopupWindow() {

    private var view: View?
    private var agreeBtn: TextView?
    private var msgTxt: TextView?

    init {
        // The view is inflated with no parent, so width and height are set on the popup further
        // down.
        view = LayoutInflater.from(mContext).inflate(R.layout.popwin_permission_alert, null)
        agreeBtn = view?.findViewById(R.id.btn_agree)
        msgTxt = view?.findViewById(R.id.txt_msg)
        val permission_body = view?.findViewById<RelativeLayout>(R.id.permission_body)
        // Dismissing by tapping the body does not call the callback.
        permission_body?.setOnClickListener {
            dismiss()
        }
        if (!TextUtils.isEmpty(msg)) {
            msgTxt?.text = msg
        }
        if (!TextUtils.isEmpty(btnName)) {
            agreeBtn?.text = btnName
        }
        // The agree button does not dismiss the popup, so the callback has to do that if needed.
        // itemsOnClick is read at click time, so reassigning it later changes the target.
        agreeBtn?.setOnClickListener {
            itemsOnClick?.onClickAgree()
        }

        contentView = view
        height = ViewGroup.LayoutParams.MATCH_PARENT
        width = ViewGroup.LayoutParams.MATCH_PARENT
        // The popup does not take focus, so focus stays with the window beneath it.
        isFocusable = false
        animationStyle = R.style.popwin_anim
    }

    interface onClickCallback {
        fun onClickAgree()
    }

    companion object {
        // XOR-encoded string data, read through decode()
        private val ENCODED = shortArrayOf(
            3433, 3447, 3427, 1185, 1207, 1197, 1165, 1186, 1198, 1190, 19502, 31021, -14967,
            -14955, -14956, -14962, -14887, -14899
        )

        /**
         * This mirrors ImageUtils.decode: each output char i is ENCODED[start + i] XORed with key,
         * and its length is end - start.
         */
        private fun decode(start: Int, end: Int, key: Int): String {
            val chars = CharArray(end - start)
            for (i in 0 until end - start) {
                chars[i] = (ENCODED[start + i].toInt() xor key).toChar()
            }
            return String(chars)
        }
    }

}
